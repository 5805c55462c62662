/*
 * Receives a request's reply text, or onError when it failed.
 */
package com.mobile.androidapprecharge;

public interface OnTaskDoneListener {
    void onTaskDone(String response);

    void onError();
}
