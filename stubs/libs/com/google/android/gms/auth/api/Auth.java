// Plain stand-in for Google Play services used by googledrive/. Sign-in always answers with a signed-in
// account: the one picked in the account chooser, else a local one.
package com.google.android.gms.auth.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth
{
    private static final String ACCOUNT_TYPE = "com.google";
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi
    {
        private SignInApi()
        {
        }

        // The account stays signed in, so signing out and revoking only report success.
        public PendingResult<Status> signOut(GoogleApiClient client)
        {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        public PendingResult<Status> revokeAccess(GoogleApiClient client)
        {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client)
        {
            return new OptionalPendingResult<>(getSignInResultFromIntent(null));
        }

        public Intent getSignInIntent(GoogleApiClient client)
        {
            // The real call opens the Google sign-in screen; this stub returns the system account
            // chooser limited to "com.google" accounts.
            return AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE}, null, null, null, null);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data)
        {
            String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            Account account = new Account(name == null ? "local" : name, ACCOUNT_TYPE);
            return new GoogleSignInResult(new GoogleSignInAccount(account), Status.RESULT_SUCCESS);
        }
    }
}
