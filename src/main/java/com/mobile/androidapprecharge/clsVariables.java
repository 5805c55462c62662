package com.mobile.androidapprecharge;

public class clsVariables {
    // Base address of the recharge web service; each page appends its page name.
    // By default the stand-in service of stubs/ on this machine.
    public static String getservice = "http://127.0.0.1:8085/";
}
