// Plain stand-in for Google Play services used by googledrive/: the error of a failed connection.
// The stand-in offers no resolution for any error.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_FAILED = 17;
    private final int errorCode;

    public ConnectionResult(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public boolean hasResolution()
    {
        return false;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
    }
}
