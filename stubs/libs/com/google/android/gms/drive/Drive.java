// Plain stand-in for Google Play services used by googledrive/: Drive is served by a local app folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive
{
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final Scope SCOPE_FILE = new Scope(Scopes.DRIVE_FILE);
    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);
    public static final DriveApi DriveApi = new DriveApi();
}
