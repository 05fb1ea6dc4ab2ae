// Plain stand-in for Google Play services used by googledrive/: a file matches when it passes every filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Predicate;

public class Query
{
    private final Predicate<Metadata> filter;

    private Query(Predicate<Metadata> filter)
    {
        this.filter = filter;
    }

    public boolean matches(Metadata m)
    {
        return filter.test(m);
    }

    public static class Builder
    {
        private Predicate<Metadata> filter = m -> true;

        public Builder addFilter(Predicate<Metadata> f)
        {
            filter = filter.and(f);
            return this;
        }

        public Query build()
        {
            return new Query(filter);
        }
    }
}
