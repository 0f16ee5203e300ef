/*
 * Stand-in for Drive query filters (stubs/, see README): eq(field, value) is "equals".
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

    public static Filter eq(SearchableField field, String value) {
        return new Filter(value);
    }
}
