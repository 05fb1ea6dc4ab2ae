// Plain stand-in for Google Play services used by googledrive/: filters are predicates on Metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Predicate;

public class Filters
{
    public static Predicate<Metadata> eq(SearchableField field, String value)
    {
        return m -> value.equals(field.valueOf(m));
    }

    @SafeVarargs
    public static Predicate<Metadata> and(Predicate<Metadata>... filters)
    {
        return m -> {
            for (Predicate<Metadata> f : filters)
                if (!f.test(m))
                    return false;
            return true;
        };
    }
}
