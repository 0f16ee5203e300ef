/*
 * Stand-in for the Play services Plus options (stubs/, see README): e.a() the builder, its a()
 * the options.
 */
package com.google.android.gms.plus;

public class e {

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public e a() {
            return new e();
        }
    }
}
