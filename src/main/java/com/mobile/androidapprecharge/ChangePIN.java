/*
 * Lets the user change a PIN. Old, new and confirm fields are checked on the device, then a
 * background thread builds a ChangePIN.aspx query from the stored Username and Password plus the
 * old and new PIN, and hands it to WebService. The reply text is stored in responseMobile, and
 * message 0 is posted to the handler, which parses it as XML, reads status and message from the
 * first data element, and shows the message in a custom dialog. Each eye icon switches its field's
 * input type and records its state in the view tag.
 */
package com.mobile.androidapprecharge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChangePIN extends AppCompatActivity{

	SharedPreferences SharedPrefs;
	/**
	 * Fetched from CustomProgress.getInstance() on each valid submit; the handler and onError both
	 * hide it, so they rely on a submit having set it first.
	 */
	CustomProgress customProgress;
	/**
	 * Old, new and confirm entry fields; their text is read on the background thread when the
	 * query is built.
	 */
	EditText etConPwd,etNewPwd,etOldPwd;
	/**
	 * One eye icon per field; each view's tag holds the drawable id it currently shows, and the
	 * click listeners compare it to pick the next state.
	 */
	ImageView imgPassword,imgPassword2,imgPassword3;
	Button bttnAdd;
	ProgressDialog progressDialog;
	/**
	 * Written by the WebService callback and read by the handler; it is set before message 0 is
	 * sent, so the handler sees the new reply.
	 */
	String responseMobile = ""; // Response from server stored as string
	/**
	 * The handler is built in a field initializer, so it binds to the looper of the thread
	 * constructing the activity, the main thread, where views may be touched. msg.what selects the
	 * work: 0 parses a reply, 1 and 3 dismiss progressDialog, and 2 shows responseMobile as HTML.
	 */
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
	      	switch(msg.what)
	      	{
	      	case 0:
	      		customProgress.hideProgress();
	      		try {
 			
	      			// Load Data in XML Document format.
	      			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	      			// Entity references in the reply stay as nodes instead of being replaced by
	      			// their text.
	      			factory.setExpandEntityReferences(false);
	      			DocumentBuilder builder = factory.newDocumentBuilder();
	      			// getBytes encodes the reply with the platform default charset before the
	      			// parser reads it.
	      			Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseMobile.getBytes())));
		 			
	      			doc.getDocumentElement().normalize();		
	      			// Get All row of List of XML by it's root name
	      			NodeList nodes = doc.getElementsByTagName("data");
		 			// Only the first row is used
	      			if (nodes.getLength() > 0) {
	      				Element element = (Element) nodes.item(0);
	      				// getValue gives "" when a tag has no child; a missing tag throws and
	      				// lands in the catch below.
	      				String statusRes = getValue("status", element);
	      				String msgRes = getValue("message", element);
		 							
	      				// Exact, case-sensitive match; any other status, "" included, takes the
	      				// else branch and only shows the server's message.
	      				if(statusRes.equals("Success"))
	      				{
	      					// Fields are cleared only on success, so a failed attempt leaves the
	      					// input to correct.
	      					etOldPwd.setText("");
	      					etNewPwd.setText("");
	      					etConPwd.setText("");
		      				showCustomDialog(msgRes);
	      				}else
	      				{
	      					showCustomDialog(msgRes);
	      				}
		 							
	      			}
	      		} catch (Exception e) {
	      			// Parse errors and missing tags reach the user as a dialog with the exception
	      			// message.
	      			showCustomDialog(e.getMessage());
	      		}
		            
		         break;

	          case 1:
	        	  progressDialog.dismiss();
		         break;
	      		
	          case 2:
	        	  progressDialog.dismiss();
		        // Renders responseMobile as HTML inside an alert whose OK button cancels it.
		        WebView wv = new WebView(ChangePIN.this);
		         wv.loadData(responseMobile, "text/html", "utf-8");
		        AlertDialog ad=new AlertDialog.Builder(ChangePIN.this).create();
		        ad.setTitle(R.string.app_name);
		        ad.setView(wv);
		        ad.setIcon(R.drawable.ic_menu_gallery);
		        ad.setButton("OK",
	   		          new DialogInterface.OnClickListener()
	   		          {
	   		              public void onClick(DialogInterface dialog, int which)
	   		              {
	   		                  dialog.cancel();
	   		              }
	   		          }); 
		        ad.show();
		        break;
               case 3:
                   progressDialog.dismiss();
		        break;
	      	}
	    }
     };
     
     
     
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pin);
		
		   overridePendingTransition(R.anim.right_move, R.anim.move_left);
		   setTitle("Change PIN");
		   
		   
		    etOldPwd      = findViewById(R.id.etOldPwd);
			etNewPwd   = findViewById(R.id.etNewPwd);
			etConPwd    = findViewById(R.id.etConPwd);
			bttnAdd     = findViewById(R.id.bttnAdd);
			
			imgPassword = findViewById(R.id.imgPassword);
			// Every icon starts tagged with the hide drawable, so its first click takes the first
			// branch of its listener.
			imgPassword.setTag(R.drawable.ic_hide_password);
			
			imgPassword2 = findViewById(R.id.imgPassword2);
			imgPassword2.setTag(R.drawable.ic_hide_password);
			
			imgPassword3 = findViewById(R.id.imgPassword3);
			imgPassword3.setTag(R.drawable.ic_hide_password);
			
			// Same preference file the request later reads Username and Password from.
			SharedPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			
			ActionBar actionBar = getSupportActionBar();
		    if (actionBar != null) {
			   // Shows the up arrow that onOptionsItemSelected answers by finishing the activity.
			   actionBar.setDisplayHomeAsUpEnabled(true);
			}
		    
		    imgPassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 // Tag and drawable id both pass through String.valueOf, so the boxed tag compares
				 // by value. First click: tag is hide, so the field gets the password variation
				 // flag alone and the icon and tag become show; the next click restores
				 // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD and the hide icon.
				 if(String.valueOf(imgPassword.getTag()).equals(String.valueOf(R.drawable.ic_hide_password)))
			        {
					 etOldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					 imgPassword.setImageResource(R.drawable.ic_show_password);
					 imgPassword.setTag(R.drawable.ic_show_password);
					 // Puts the cursor after the last character once the input type has changed.
					 etOldPwd.setSelection(etOldPwd.length());
			        }
				 else
				 {
					 etOldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					 imgPassword.setTag(R.drawable.ic_hide_password);
					 imgPassword.setImageResource(R.drawable.ic_hide_password);
					 
				  }
			}
		});
		    
		   imgPassword2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					 // Same toggle as the first icon, applied to the new PIN field.
					 if(String.valueOf(imgPassword2.getTag()).equals(String.valueOf(R.drawable.ic_hide_password)))
				        {
						 etNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						 imgPassword2.setImageResource(R.drawable.ic_show_password);
						 imgPassword2.setTag(R.drawable.ic_show_password);
						 etNewPwd.setSelection(etNewPwd.length());
				        }
					 else
					 {
						 etNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						 imgPassword2.setTag(R.drawable.ic_hide_password);
						 imgPassword2.setImageResource(R.drawable.ic_hide_password);
						 
					  }
				}
			});   
		   
		   imgPassword3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					 // Same toggle again, for the confirm field.
					 if(String.valueOf(imgPassword3.getTag()).equals(String.valueOf(R.drawable.ic_hide_password)))
				        {
						 etConPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						 imgPassword3.setImageResource(R.drawable.ic_show_password);
						 imgPassword3.setTag(R.drawable.ic_show_password);
						 etConPwd.setSelection(etConPwd.length());
				        }
					 else
					 {
						 etConPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						 imgPassword3.setTag(R.drawable.ic_hide_password);
						 imgPassword3.setImageResource(R.drawable.ic_hide_password);
						 
					  }
				}
			});		    
			
			bttnAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Checks run in order and only the first failure sets an error; with old and
					// new both empty, only the old field is flagged. The request goes out only
					// when all three are filled and confirm equals new.
					if(etOldPwd.getText().toString().equals(""))
					{
						etOldPwd.setError("Please enter old pin");
			    	}else if(etNewPwd.getText().toString().equals(""))
					  {
		 	        	etNewPwd.setError("Please enter new pin");
					  }else if(etConPwd.getText().toString().equals(""))
					  {
						  etConPwd.setError("Please enter confirm pin");
					  }
					  else if(!etConPwd.getText().toString().equals(etNewPwd.getText().toString()))
					  {
						  etConPwd.setError("Confirm pin does not match new pin");
					  }
					  else
					  {
						  // Shown before the thread starts so it covers the whole round trip until
						  // the handler or onError hides it.
						  customProgress = CustomProgress.getInstance();
						  customProgress.showProgress(ChangePIN.this, getString(R.string.app_name), false);
						  
						  		Thread thread = new Thread(new Runnable() {
									
									@Override
									public void run() {
										// Send the PIN change request to the server
										try {
											
											// Each value is URL-encoded as UTF-8, so "a b&c"
											// becomes "a+b%26c" and cannot split the query;
											// circlecode is the literal 12. Exceptions here are
											// only printed.
											sendRequest( clsVariables.getservice + "ChangePIN.aspx?UserName=" + 
										  			  URLEncoder.encode(SharedPrefs.getString("Username",null), "UTF-8")+"&Password="+URLEncoder.encode(SharedPrefs.getString("Password",null), "UTF-8")+"&circlecode="+12+
										  			  "&OldPassword="+URLEncoder.encode(etOldPwd.getText().toString(),"UTF-8")+"&NewPassword="+URLEncoder.encode(etNewPwd.getText().toString(),"UTF-8")
										  			 										  		  );
											
																							} catch (Exception e) {
											e.printStackTrace();
																							}
										}
								});
						  		
						  		// The query is built and handed to WebService on this new thread
						  		// rather than on the main thread.
						  		thread.start();
					    }
					  
					  
					  
							
				}
			});  
	
	}
	
	/**
	 * Hands the URL to WebService with a listener: onTaskDone stores the reply and posts message
	 * 0, while onError hides the progress and shows "Error in request" itself.
	 */
	private void sendRequest(String urlString) {
		  	try
		  	{
		  		
		  	             new WebService(ChangePIN.this, urlString, new OnTaskDoneListener() {

						@Override
			            public void onTaskDone(String response) {
		            
			                       responseMobile = response;
			                       handler.sendEmptyMessage(0);
			            }

						@Override
						public void onError() {
							customProgress.hideProgress();
							showCustomDialog("Error in request");
						}
			        }).execute();
		  	}
		  	catch(Exception e)
		  	{
		  		// If creating or starting WebService throws, the exception message goes to the
		  		// handler as if it were a reply, where the XML parse then reports the failure.
		  		responseMobile=e.getMessage();
		  		handler.sendEmptyMessage(0);
		  	}
   }
	
	 /**
	  * Decodes the stream as UTF-8 in 4096-char chunks, writing each count n until read returns
	  * -1, and returns the joined text.
	  */
	 public static String getStringFromInputStream(InputStream is) throws IOException {

		    int n = 0;
		    char[] buffer = new char[1024 * 4];
		    InputStreamReader reader = new InputStreamReader(is, "UTF8");
		    StringWriter writer = new StringWriter();
		    while (-1 != (n = reader.read(buffer))) writer.write(buffer, 0, n);
		    return writer.toString();
	    }

	 
	 /**
	  * Inflates my_dialog against the content view for layout params only (false means not
	  * attached), sets the text and wires OK to dismiss.
	  */
	 private void showCustomDialog(String msgRes) {
	        ViewGroup viewGroup = findViewById(android.R.id.content);
	        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
	        TextView txt = dialogView.findViewById(R.id.tvDialogText);
	        txt.setText(msgRes);
	       
	        Button btnOk = dialogView.findViewById(R.id.buttonOk);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setView(dialogView);
	        final AlertDialog alertDialog = builder.create();
	        alertDialog.show();
	        btnOk.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	              alertDialog.dismiss();
	              
	            }
	        });
	}
	 
	 /**
	  * Takes the first element named tag under element and returns the value of its first child,
	  * the text for a plain text node.
	  */
	 private static String getValue(String tag, Element element) {
			NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
			Node node = nodes.item(0);
			if(node!=null)
			return node.getNodeValue();
			else
			return "";
			} 
	 
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			 // Take appropriate action for each action item click
		    switch (item.getItemId()) {
		      case android.R.id.home:
		    	  // The home id is the up arrow enabled in onCreate.
		    	  finish();
		        return true;
		      default:
		        return super.onOptionsItemSelected(item);
		    }
		}	
		
		
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			
			// Returns true without adding any items.
			return true;
		}
}
