/*
 * Stand-in for the Play services Plus API keys (stubs/, see README): c the API, d its scope.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Plus {
    public static final Api c = new Api("Plus.API");
    public static final Scope d = new Scope("https://www.googleapis.com/auth/plus.login");
}
