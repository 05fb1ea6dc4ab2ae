// Plain stand-in for Google Play services used by googledrive/: describes a file in the local app folder,
// which holds text files only.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata
{
    static final String MIME_TYPE = "text/plain";
    private final File file;

    Metadata(File file)
    {
        this.file = file;
    }

    public boolean isDataValid()
    {
        return file.isFile();
    }

    public String getTitle()
    {
        return file.getName();
    }

    public DriveId getDriveId()
    {
        return new DriveId(file);
    }

    public String getMimeType()
    {
        return MIME_TYPE;
    }
}
