package com.mobile.androidapprecharge;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches an address by HTTP GET in the background and hands the reply's body
// to the listener on the main thread, or tells it that the request failed.
public class WebService extends AsyncTask<Void, Void, String> {
    private final String url;
    private final OnTaskDoneListener listener;

    public WebService(Context context, String url, OnTaskDoneListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream stream = urlConnection.getInputStream();
            try {
                return ChangePIN.getStringFromInputStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response == null) {
            listener.onError();
        } else {
            listener.onTaskDone(response);
        }
    }
}
