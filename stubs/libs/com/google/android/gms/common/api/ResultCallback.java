// Plain stand-in for Google Play services used by googledrive/.
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
    void onResult(R result);
}
