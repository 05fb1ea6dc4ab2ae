// Plain stand-in for Google Play services used by googledrive/.
package com.google.android.gms.common;

public final class Scopes
{
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
    public static final String DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
}
