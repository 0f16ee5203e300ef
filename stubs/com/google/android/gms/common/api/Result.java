/*
 * Stand-in for the Play services result type (stubs/, see README).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
