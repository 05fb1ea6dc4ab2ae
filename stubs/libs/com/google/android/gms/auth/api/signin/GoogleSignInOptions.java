// Plain stand-in for Google Play services used by googledrive/. The stand-in grants every request, so the
// options carry nothing.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions implements Api.ApiOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder
    {
        private final GoogleSignInOptions options;

        public Builder(GoogleSignInOptions options)
        {
            this.options = options;
        }

        public Builder requestEmail()
        {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes)
        {
            return this;
        }

        public GoogleSignInOptions build()
        {
            return options;
        }
    }
}
