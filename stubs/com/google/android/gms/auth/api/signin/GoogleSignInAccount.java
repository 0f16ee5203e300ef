/*
 * Stand-in for the Play services signed-in account (stubs/, see README).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }
}
