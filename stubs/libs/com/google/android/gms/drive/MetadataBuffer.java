// Plain stand-in for Google Play services used by googledrive/: the listed files; close() releases them.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata>
{
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items)
    {
        this.items = items;
    }

    public int getCount()
    {
        return items.size();
    }

    @Override
    public Iterator<Metadata> iterator()
    {
        return items.iterator();
    }

    public void close()
    {
        items.clear();
    }
}
