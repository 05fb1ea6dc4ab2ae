// Plain stand-in for Google Play services used by googledrive/: a status code (success when <= 0) and message.
package com.google.android.gms.common.api;

public class Status
{
    public static final Status RESULT_SUCCESS = new Status(CommonStatusCodes.SUCCESS, "Success");
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage)
    {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess()
    {
        return statusCode <= 0;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }
}
