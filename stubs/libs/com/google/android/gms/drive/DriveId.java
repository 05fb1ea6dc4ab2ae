// Plain stand-in for Google Play services used by googledrive/: names a file in the local app folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId
{
    private final File file;

    DriveId(File file)
    {
        this.file = file;
    }

    public DriveFile asDriveFile()
    {
        return new DriveFile(file);
    }
}
