// Plain stand-in for Google Play services used by googledrive/: a file's bytes.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DriveContents
{
    final byte[] data;

    DriveContents(byte[] data)
    {
        this.data = data;
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(data);
    }
}
