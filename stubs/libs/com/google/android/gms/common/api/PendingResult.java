// Plain stand-in for Google Play services used by googledrive/: holds a result that is already
// known and hands it to the callback on the main Looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R>
{
    protected final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
