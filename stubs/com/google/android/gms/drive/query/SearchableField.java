/*
 * Stand-in for Drive's searchable fields (stubs/, see README): the title, the only field files
 * are found by here.
 */
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final SearchableField TITLE = new SearchableField();
}
