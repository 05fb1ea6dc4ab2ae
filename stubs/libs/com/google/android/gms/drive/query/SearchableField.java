// Plain stand-in for Google Play services used by googledrive/: a field of Metadata that Filters can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface SearchableField
{
    SearchableField MIME_TYPE = Metadata::getMimeType;

    String valueOf(Metadata m);
}
