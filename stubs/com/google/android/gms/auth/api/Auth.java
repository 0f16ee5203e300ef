/*
 * Stand-in for the Play services sign-in API (stubs/, see README). No sign-in service runs here:
 * the result is read from the account name that the host put in the returned intent
 * ("authAccount"), and is a failure without one.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public class Auth {

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String account = data == null ? null : data.getStringExtra("authAccount");
            if (account == null || account.isEmpty())
                return new GoogleSignInResult(null, Status.FAILED);
            return new GoogleSignInResult(new GoogleSignInAccount(account), Status.SUCCESS);
        }
    }
}
