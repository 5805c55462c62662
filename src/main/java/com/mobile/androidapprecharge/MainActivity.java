/*
 * Shows a sign-in form, and once both fields are filled saves the username and password to the
 * MyPrefs preferences, hides the form and puts OneFragment in the container. The options menu
 * depends on that step: it is offered only once the form is hidden, and its two items start
 * ChangePIN or ChangePwd.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

// The app's start: signs in, then shows the payment request page and offers the other pages.
public class MainActivity extends AppCompatActivity {

    /**
     * The MyPrefs preferences, where the login button stores the username and password.
     */
    SharedPreferences SharedPrefs;
    EditText etUsername, etPassword;
    Button bttnLogin;
    /**
     * The sign-in form; its visibility is the only sign-in state that onCreateOptionsMenu checks.
     */
    View llLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        bttnLogin = findViewById(R.id.bttnLogin);
        llLogin = findViewById(R.id.llLogin);

        SharedPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        bttnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only a completely empty field is rejected, so a username of spaces passes. The
                // username is checked first, so at most one field shows an error per click.
                if (etUsername.getText().toString().equals("")) {
                    etUsername.setError("Please enter username");
                } else if (etPassword.getText().toString().equals("")) {
                    etPassword.setError("Please enter password");
                } else {
                    SharedPreferences.Editor editor = SharedPrefs.edit();
                    editor.putString("Username", etUsername.getText().toString());
                    editor.putString("Password", etPassword.getText().toString());
                    // commit() writes synchronously, so the credentials are stored before the
                    // payment page replaces the form.
                    editor.commit();

                    // Hiding the form is what later lets onCreateOptionsMenu inflate the menu.
                    llLogin.setVisibility(View.GONE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, new OneFragment()).commit();
                    // This asks Android to call onCreateOptionsMenu again, and the menu now
                    // appears because the form is gone; without it the menu would stay empty.
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pages are offered once signed in
        if (llLogin.getVisibility() == View.VISIBLE) {
            // Returning false means no menu is shown while the form is visible.
            return false;
        }
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids other than the two page items go to the superclass, which handles standard items.
        switch (item.getItemId()) {
            case R.id.menuChangePIN:
                startActivity(new Intent(this, ChangePIN.class));
                return true;
            case R.id.menuChangePwd:
                startActivity(new Intent(this, ChangePwd.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
