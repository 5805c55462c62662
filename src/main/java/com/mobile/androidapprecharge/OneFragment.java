/*
 * Builds a payment-request form that loads the user's bank accounts from the service and lets the
 * user record a payment against one of them. When the view is created, a background task fetches
 * and parses the bank list into the bank spinner, and a fixed list fills the payment-mode spinner.
 * Choosing "UPI" shows a send button that passes the amount to an external UPI app through an
 * ACTION_VIEW intent. The add button checks the form and sends its fields as a GET query on a
 * worker thread. That thread stores the reply in responseMobile and posts message 0 to handler,
 * which parses the XML on the main thread, shows the message and clears the form on success.
 */
package com.mobile.androidapprecharge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OneFragment extends Fragment {
    /**
     * Used only as the log tag when the bank download throws.
     */
    private final static String TAG = OneFragment.class.getSimpleName();
    /**
     * Found and shown in getBanks, then hidden in AsyncHttpTask.onPostExecute whatever the
     * download result.
     */
    private ProgressBar mProgressBar;
    View rootView;
    SharedPreferences SharedPrefs;
    Spinner spPaymentMode, spBanks;
    EditText etAmount, etRemarks, etReference;
    RadioButton rbMain, rbDMR;
    Button bttnSend, bttnAdd;
    /**
     * Updated by the two spinner listeners and read when the add button builds its request; BankId
     * is "0" while the bank placeholder is selected.
     */
    String BankId = "", Paymentmode = "";
    CustomProgress customProgress;
    /**
     * Written by sendRequest on the worker thread and read by handler on the main thread, so the
     * reply crosses threads through this field rather than through the Message.
     */
    String responseMobile = "";
    /**
     * banks and bankTitles are parallel lists: entry i of bankTitles is the label of entry i of
     * banks, and index 0 of each is the placeholder.
     */
    ArrayList<GridItem> banks;
    ArrayList<String> bankTitles;
    public OneFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_one, container, false);

        SharedPrefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        spPaymentMode = rootView.findViewById(R.id.spPaymentMode);
        spBanks = rootView.findViewById(R.id.spBanks);

        etAmount = rootView.findViewById(R.id.etAmount);
        etRemarks = rootView.findViewById(R.id.etRemarks);
        etReference = rootView.findViewById(R.id.etReference);

        rbMain = rootView.findViewById(R.id.rbMain);
        rbDMR = rootView.findViewById(R.id.rbDMR);

        bttnSend = rootView.findViewById(R.id.bttnSend);
        bttnAdd = rootView.findViewById(R.id.bttnAdd);

        String[] paymentModes = {" - Select PaymentMode - ","UPI","Cash", "Cheque", "D. D", "Exchange", "IMPS", "NEFT", "Online", "Pay Order", "RTGS"};

        // Creating adapter for spinner
        ArrayAdapter<String> paymentModeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, paymentModes);

        // Drop down layout style - list view with radio button
        paymentModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spPaymentMode.setAdapter(paymentModeAdapter);

        spBanks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The bank adapter is built from bankTitles in the same order as banks, so the spinner
            // position indexes banks directly; position 0 gives the placeholder opcode "0".
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // On selecting a spinner item
                BankId = banks.get(position).getOpcode();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spPaymentMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // On selecting a spinner item
                // Showing selected spinner item
                System.out.println("Usertype: " + parent.getItemAtPosition(position).toString());
                Paymentmode = parent.getItemAtPosition(position).toString();

                // Only UPI reveals the send button, and any other mode, including the placeholder
                // at position 0, hides it so that only the add button remains.
                if(Paymentmode.equals("UPI"))
                {
                    bttnSend.setVisibility(View.VISIBLE);
                }
                else
                {
                    bttnSend.setVisibility(View.GONE);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts the asynchronous bank download; the listeners below are attached straight away
        // without waiting for it.
        getBanks();

        bttnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 is the " - Select PaymentMode - " entry, so the checks run in order
                // (mode, bank, amount) and stop at the first empty field, focusing it and showing
                // a dialog.
                if (spPaymentMode.getSelectedItemPosition() == 0) {

                    spPaymentMode.requestFocus();
                    showCustomDialog("Please select UPI payment mode");
                } else if (spBanks.getSelectedItemPosition() == 0) {

                    spBanks.requestFocus();
                    showCustomDialog("Please select bank");
                } else if (etAmount.getText().toString().equals("")) {
                    etAmount.requestFocus();
                    showCustomDialog("Please enter amount");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The entered amount is inserted as the am parameter, so typing 150 yields
                    // am=150 in the URI handed to whichever app handles upi links.
                    Uri data = Uri.parse("upi://pay?pa=merchant@upi&pn=Example Merchant&am="+etAmount.getText().toString()+"&cu=INR&mode=02&purpose=00&orgid=189999&sign=SIGNATURE_PLACEHOLDER");
                    intent.setData(data);
                    startActivity(intent);
                }
            }
        });


        bttnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same checks as the send button plus a required reference number; remarks may
                // stay empty.
                if (spPaymentMode.getSelectedItemPosition() == 0) {

                    spPaymentMode.requestFocus();
                    showCustomDialog("Please select payment mode");
                } else if (spBanks.getSelectedItemPosition() == 0) {

                    spBanks.requestFocus();
                    showCustomDialog("Please select bank");
                } else if (etAmount.getText().toString().equals("")) {
                    etAmount.requestFocus();
                    showCustomDialog("Please enter amount");
                } else if (etReference.getText().toString().equals("")) {
                    etReference.requestFocus();
                    showCustomDialog("Please enter reference no");
                }
                else {

                    // The progress dialog is shown before the worker starts and is hidden by
                    // handler case 0, which each path through sendRequest posts.
                    customProgress = CustomProgress.getInstance();
                    customProgress.showProgress(getActivity(), getString(R.string.app_name), false);

                    // The HTTP call blocks, so it runs on its own thread rather than the main
                    // thread.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {

                                String url = clsVariables.getservice + "updatepayment.aspx?";
                                String data = "";
                                // Credentials come from the "MyPrefs" preferences and are
                                // URL-encoded along with mode, reference and remarks.
                                data += "UserName=" + URLEncoder.encode(SharedPrefs.getString("Username", null), "UTF-8");
                                data += "&Password=" + URLEncoder.encode(SharedPrefs.getString("Password", null), "UTF-8");

                                data += "&bankid=" + BankId;
                                data += "&mode=" + URLEncoder.encode(Paymentmode, "UTF-8");
                                // Only rbMain is consulted: checked sends "Main", anything else
                                // sends "Utility".
                                data += "&balancetype=" + ((rbMain.isChecked() ? "Main" : "Utility"));
                                data += "&android=1";
                                data += "&amount=" + etAmount.getText().toString();
                                data += "&refno=" + URLEncoder.encode(etReference.getText().toString(), "UTF-8");
                                data += "&message=" + URLEncoder.encode(etRemarks.getText().toString(), "UTF-8");
                                // The full query string is appended to the endpoint URL and sent
                                // as a GET.
                                sendRequest(url + data);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    thread.start();
                }
            }
        });

        spPaymentMode.setFocusable(true);
        return rootView;
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the fragment,
     * and its messages run there.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only message 0, posted by sendRequest, is handled.
            switch (msg.what) {
                case 0:
                    customProgress.hideProgress();
                    try {

                        System.out.println("OUTPUT:........" + responseMobile);
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = factory.newDocumentBuilder();
                        // responseMobile may hold "Error in request" or an exception message
                        // instead of XML; parsing then throws and the catch below shows the
                        // parser's message.
                        InputSource inStream = new InputSource(new ByteArrayInputStream((responseMobile).getBytes()));

                        Document doc = db.parse(inStream);
                        doc.getDocumentElement().normalize();

                        // Only the first <data> element is read; if none exists the progress
                        // closes with no dialog.
                        NodeList nodeLst = doc.getElementsByTagName("data");

                        if (nodeLst.getLength() > 0) {
                            Element e = (Element) nodeLst.item(0);

                            String status = getValue("status", e);
                            String message = getValue("message", e);

                            // The comparison is exact and case-sensitive; on success the form goes
                            // back to its placeholders and the Main balance type.
                            if (status.equals("Success")) {
                                showCustomDialog(message);

                                etAmount.setText("");
                                etRemarks.setText("");
                                etReference.setText("");
                                rbMain.setChecked(true);
                                spPaymentMode.setSelection(0);
                                spBanks.setSelection(0);

                            } else {
                                showCustomDialog(message);
                            }

                        }

                    } catch (Exception e) {
                        showCustomDialog(e.getMessage());
                    }
                    break;
            }
        }
    };


    /**
     * Runs on the add button's worker thread and sends exactly one message 0 on every path: with
     * the body on HTTP 200, a fixed error text on any other status, and the exception message if
     * the request throws.
     */
    private void sendRequest(String url) {
        try {
            URL _url = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) _url.openConnection();
            urlConnection.setRequestMethod("GET");
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream _response = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamReader _inputStreamReader = new InputStreamReader(_response);
                BufferedReader _bufferedReader = new BufferedReader(_inputStreamReader);
                StringBuilder _stringBuilder = new StringBuilder();

                String _stringLine;

                // readLine drops line breaks, so a reply of "<data>" and "</data>" on two lines is
                // stored as "<data></data>".
                while ((_stringLine = _bufferedReader.readLine()) != null) {
                    _stringBuilder.append(_stringLine);
                }
                _bufferedReader.close();
                responseMobile = _stringBuilder.toString();

                handler.sendEmptyMessage(0);
            } else {
                responseMobile = "Error in request";
                handler.sendEmptyMessage(0);
            }

        } catch (Exception ex) {
            responseMobile = ex.getMessage();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Inflates the my_dialog layout, puts the message into its text view, and wires the OK button
     * to dismiss the same dialog; called from the main thread by the click handlers and handler.
     */
    private void showCustomDialog(String message) {

        ViewGroup viewGroup = rootView.findViewById(android.R.id.content);

        //then we will inflate the custom alert dialog xml that we created
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.my_dialog, viewGroup, false);

        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(message);

        //Now we need an AlertDialog.Builder object
        Button okbutton = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The listener is attached after show() and still works because it keeps a reference to
        // the dialog instance being shown.
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });
    }



    /**
     * Builds the getbanks URL from the stored credentials, starts AsyncHttpTask and shows the
     * progress bar; parsing and spinner filling happen in the task.
     */
    private void getBanks() {
        try {
            final String q = "getbanks.aspx?";

            String data = "";
            data += "UserName=" + URLEncoder.encode(SharedPrefs.getString("Username", null), "UTF-8");
            data += "&Password=" + URLEncoder.encode(SharedPrefs.getString("Password", null), "UTF-8");
            String url = clsVariables.getservice + q + data;
            // Set up progress before call
            mProgressBar = rootView.findViewById(R.id.progressBar);

            // Start AsyncHttpTask
            new AsyncHttpTask().execute(url);
            //Start ProgressBar (Set visibility VISIBLE)
            mProgressBar.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads and parses the bank list off the main thread; doInBackground returns 1 when the
     * status is 200 and parsing ran, and 0 on any other status or exception.
     */
    public class AsyncHttpTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                // params[0] is the complete URL built in getBanks.
                HttpGet httpget = new HttpGet(params[0]);
                HttpResponse response = new DefaultHttpClient().execute(httpget);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    //Write inputstream into string
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    // parseResult fills banks and bankTitles here on the background thread, before
                    // onPostExecute reads them on the main thread.
                    String response_str = streamToString(inputStream);

                    //Call parser function
                    parseResult(response_str);
                    result = 1;
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            //Download complete. Let us update UI, unless the page has closed meanwhile
            if (getActivity() == null) return;
            // Result 1 means HTTP 200 even if no banks were found, in which case the spinner holds
            // only the placeholder.
            if (result == 1) {

                spBanks.setVisibility(View.VISIBLE);

                // Built from bankTitles so spinner positions line up with banks for the selection
                // listener.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bankTitles);
                spBanks.setAdapter(adapter);


            } else {
                Toast.makeText(getActivity(), "Failed to fetch data!", Toast.LENGTH_SHORT).show();
            }
            // Runs for both outcomes, so the progress bar never stays visible after the task
            // finishes.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /*Method to convert inputstream to String*/
    String streamToString(InputStream stream) throws IOException {
        // Reads the whole stream and joins its lines with no separators; the stream is closed only
        // after reading ends, and an exception while reading skips the close.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        String line;
        String result = "";

        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }

        /*Close*/
        if (stream != null) {
            stream.close();
        }
        return result;
    }

    /*
    Parse XML Data
    */
    private void parseResult(String orderXML) {
        // Rebuilds both lists from scratch on each call and seeds them with a placeholder whose
        // opcode is "0", so real banks start at position 1.
        try {

            System.out.println(orderXML);

            banks = new ArrayList<GridItem >();
            bankTitles = new ArrayList<String>();

            GridItem selectBank = new GridItem();
            selectBank.setTitle(" - Select Bank - ");
            selectBank.setOpcode("0");
            banks.add(selectBank);
            bankTitles.add(" - Select Bank - ");

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = factory.newDocumentBuilder();
                InputSource inStream = new InputSource(new ByteArrayInputStream((orderXML).getBytes()));

                Document doc = db.parse(inStream);
                doc.getDocumentElement().normalize();

                // Each <Recharge> element becomes one bank; for Bank "ABC", AccountNo "123" and Id
                // "7" the entry is titled "ABC 123" with opcode "7".
                NodeList nodeLst = doc.getElementsByTagName("Recharge");

                if (nodeLst.getLength() > 0) {
                    for (int i = 0; i < nodeLst.getLength(); i++) {
                        Node node = nodeLst.item(i);

                        // Only element nodes are read; other node types in the list are skipped.
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;

                            GridItem item = new GridItem();
                            String account_name = getValue("Bank",element);
                            String account_number = getValue("AccountNo", element);
                            String opcode = getValue("Id", element);

                            item.setTitle(account_name + " " +account_number);
                            item.setOpcode(opcode);

                            banks.add(item);
                            bankTitles.add(account_name + " "+account_number);

                        }
                    }
                }else
                {
                    // parseResult runs on the AsyncTask background thread, so the toast is posted
                    // to the UI thread; the lists keep only the placeholder.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(rootView.getContext(),"No record(s) found",Toast.LENGTH_LONG).show();
                        }
                    });
                }


            } catch (Exception e) {
                // Write error to the log
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Write error to the log
            e.printStackTrace();
        }
    }

    /**
     * Returns the first text child of the first descendant with this tag, or "" when that element
     * has no children, as with <message/>. A missing tag makes item(0) null, so getChildNodes
     * throws NullPointerException, which both callers catch.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        if (node != null) {
            // normalize() was called on the document first, so adjacent text nodes are merged and
            // the first child holds the full text.
            return node.getNodeValue();
        } else {
            return "";
        }
    }
}
