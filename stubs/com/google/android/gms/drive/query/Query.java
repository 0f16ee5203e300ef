/*
 * Stand-in for a Drive query (stubs/, see README): its filters all have to match.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final List<Filters.Filter> filters;

    Query(List<Filters.Filter> filters) {
        this.filters = filters;
    }

    /**
     * Not in the real Query: tests one title, and no filters match any title.
     */
    public boolean matches(String title) {
        for (Filters.Filter filter : filters)
            if (!filter.matches(title))
                return false;
        return true;
    }

    public static class Builder {
        private final List<Filters.Filter> filters = new ArrayList<>();

        public Builder addFilter(Filters.Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
