// Plain stand-in for Google Play services used by googledrive/: a signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount
{
    private final Account account;

    public GoogleSignInAccount(Account account)
    {
        this.account = account;
    }

    public Account getAccount()
    {
        return account;
    }
}
