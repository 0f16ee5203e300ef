/*
 * Stand-in for Drive's searchable fields (stubs/, see README): a is the title, the only field
 * files are found by here.
 */
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final SearchableField a = new SearchableField();
}
