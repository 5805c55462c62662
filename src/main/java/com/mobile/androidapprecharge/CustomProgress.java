/*
 * Keeps one shared ProgressDialog at a time: showProgress closes any dialog still open before
 * showing a new one, and hideProgress dismisses and forgets it.
 */
package com.mobile.androidapprecharge;

import android.app.ProgressDialog;
import android.content.Context;

// The one progress dialog shown while a page waits for the service.
public class CustomProgress {
    private static CustomProgress customProgress;
    private ProgressDialog progressDialog;

    public static CustomProgress getInstance() {
        if (customProgress == null) {
            customProgress = new CustomProgress();
        }
        return customProgress;
    }

    public void showProgress(Context context, String message, boolean cancelable) {
        // Closing the previous dialog first matters because this field holds only one reference; a
        // dialog replaced without being dismissed would stay on screen with nothing left to close
        // it.
        hideProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference makes a second hideProgress call do nothing.
            progressDialog = null;
        }
    }
}
