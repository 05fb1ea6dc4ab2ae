// Plain stand-in for Google Play services used by googledrive/: an OAuth scope URI. The stand-in grants
// every scope, so it is only carried along.
package com.google.android.gms.common.api;

public final class Scope
{
    private final String scopeUri;

    public Scope(String scopeUri)
    {
        this.scopeUri = scopeUri;
    }
}
