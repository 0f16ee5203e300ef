/*
 * Stand-in for the Play services availability helper (stubs/, see README): a() is the instance,
 * a(activity, code, requestCode) the error dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class c {

    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Connection failed (error " + errorCode + ")")
                .setPositiveButton("Ok", null)
                .create();
    }
}
