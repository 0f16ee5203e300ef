/*
 * Stand-in for Drive query filters (stubs/, see README): a(field, value) is "equals".
 */
package com.google.android.gms.drive.query;

public class Filters {

    public static class Filter {
        private final String value;

        Filter(String value) {
            this.value = value;
        }

        boolean matches(String title) {
            return value.equals(title);
        }
    }

    // eq
    public static Filter a(SearchableField field, String value) {
        return new Filter(value);
    }
}
