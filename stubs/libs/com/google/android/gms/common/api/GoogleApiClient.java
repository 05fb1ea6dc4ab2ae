// Plain stand-in for Google Play services used by googledrive/. connect() succeeds on the main Looper
// and tells every ConnectionCallbacks; the APIs it serves are local, so connecting never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected = false;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks)
    {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext()
    {
        return context;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            for (ConnectionCallbacks c : callbacks)
                c.onConnected(null);
        });
    }

    public void disconnect()
    {
        connected = false;
    }

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context)
        {
            this.context = context;
        }

        // APIs, options and scopes need no setup here: every API is served and every scope granted.
        public Builder addApi(Api<Api.ApiOptions.NoOptions> api)
        {
            return this;
        }

        public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener)
        {
            callbacks.add(listener);
            return this;
        }

        // Connecting never fails, so this listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
