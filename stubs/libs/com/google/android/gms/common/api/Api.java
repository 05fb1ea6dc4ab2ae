// Plain stand-in for Google Play services used by googledrive/: a type token naming an API for
// GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions>
{
    public interface ApiOptions
    {
        final class NoOptions implements ApiOptions
        {
            private NoOptions()
            {
            }
        }
    }
}
