/*
 * Keeps a Google Drive connection alive and reads the app folder's text files, using a
 * self-restarting background pass that runs every REFRESH_SPEED milliseconds. Each pass calls
 * Connect, which connects the Drive client; the onConnected callback then runs a silent sign-in
 * check and marks the connection pending until a later pass confirms it. Once connected and not
 * pending, ReadAppData lists the app folder and ReadData opens each valid file. Outcomes go out as
 * local broadcasts that the registered receivers forward to the GoogleDriveListener or show as a
 * toast. The connection, authorization and read flags and counters are shared between the pass
 * threads and the client callbacks, which is why the flags are volatile.
 */
package com.quameno.googledrive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.quameno.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the Drive client's connection and failure callbacks and as the Runnable for
 * each background pass.
 */
public class GoogleDrive  implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, Runnable {
    private static final String TAG = "drive-quickstart";
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    public static final int RC_AUTHORIZE_DRIVE = 50;
    public static final int REQUEST_CODE_RESOLUTION = 3;

    private static final int REQUEST_CODE_CREATOR = 2;
    private Context contextM;
    private GoogleApiClient mGoogleApiClient;
    private GoogleApiClient mGoogleApiClientSignIn;
    private GoogleDriveListener listener;
    /**
     * Forwards the boolean "Value" extra of a connection broadcast to the listener; without a
     * listener the broadcast is dropped.
     */
    private BroadcastReceiver notifyConnected = new BroadcastReceiver() {@Override public void onReceive(Context context, Intent intent) {
            boolean result = intent.getBooleanExtra("Value", false);
            if (listener != null){
                listener.onConnected(result);
            }
    }};
    /**
     * Read-done broadcasts carry a flag, but only the fact of the event reaches the listener.
     */
    private BroadcastReceiver notifyReadDone = new BroadcastReceiver() {@Override public void onReceive(Context context, Intent intent) {
        intent.getBooleanExtra("Value", false);
        if (listener != null){
            listener.onRead();
        }
    }};
    private BroadcastReceiver notifyWriteDone = new BroadcastReceiver() {@Override public void onReceive(Context context, Intent intent) {
        intent.getBooleanExtra("Value", false);
        if (listener != null){
            listener.onWrite();
        }
    }};
    /**
     * Error broadcasts become a short toast on the stored context rather than a listener call.
     */
    private BroadcastReceiver notifyError = new BroadcastReceiver() {@Override public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("Value");
        Toast.makeText(contextM, message, Toast.LENGTH_SHORT).show();
    }};

    // SCOPE
    private static final List<String> SCOPES = Arrays.asList(
            Scopes.DRIVE_FILE,
            Scopes.DRIVE_APPFOLDER);

    private static final int QUOTAS_RATE_DAY = 25000;
    /**
     * Milliseconds each pass sleeps; INITimeouts replaces this default before the first pass runs.
     */
    private int REFRESH_SPEED = 5000;

    // Connection
    public volatile boolean IsConnected = false;
    public volatile boolean IsConnectedPending = false;
    public volatile boolean IsConnecting = false;
    /**
     * The Check*Count fields count passes, and the matching Max fields give the pass limits that
     * INITimeouts rescales.
     */
    private int CheckConnectCount = 0;
    private int CheckConnectCountMax = 5;

    private int CheckAuthCount = 0;
    private int CheckAuthCountMax = 10;
    public volatile boolean IsAuthorizing = false;

    public volatile boolean IsReading  = false;
    int CheckReadCount = 0;
    private int CheckReadCountMax = 10;
    /**
     * Cached app folder; while it is null, the next read fetches it first.
     */
    public DriveFolder ReadDriveFolder = null;



    public void SetListener(GoogleDriveListener l){
        listener = l;
    }
    /**
     * Registers the four receivers under the action names that Notify and NotifyError send, so
     * broadcasts from this object reach the listener.
     */
    public void INIBroadcast(Context c){
        if (c != null) {
            LocalBroadcastManager.getInstance(c).registerReceiver(notifyConnected,
                    new IntentFilter("GoogleDrive.notifyConnected"));
            LocalBroadcastManager.getInstance(c).registerReceiver(notifyReadDone,
                    new IntentFilter("GoogleDrive.notifyReadDone"));
            LocalBroadcastManager.getInstance(c).registerReceiver(notifyWriteDone,
                    new IntentFilter("GoogleDrive.notifyWriteDone"));
            LocalBroadcastManager.getInstance(c).registerReceiver(notifyError,
                    new IntentFilter("notifyError"));
        }
    }
    /**
     * Unregisters the same four receivers; the pass chain calls this once the owning activity is
     * destroyed.
     */
    private void CloseBroadcast(Context contextM) {
        if (contextM != null) {
            LocalBroadcastManager.getInstance(contextM).unregisterReceiver(notifyConnected);
            LocalBroadcastManager.getInstance(contextM).unregisterReceiver(notifyReadDone);
            LocalBroadcastManager.getInstance(contextM).unregisterReceiver(notifyWriteDone);
            LocalBroadcastManager.getInstance(contextM).unregisterReceiver(notifyError);
        }
    }
    public GoogleDrive(Context context) {
        INI(context);
    }
    /**
     * Order matters: the context must be stored before the receivers register, and the clients and
     * timeouts must be set before the first pass thread calls Connect. Each call starts another
     * pass chain.
     */
    public void INI(Context c){
        contextM = c;
        INIBroadcast(contextM);
        INIGoogleApi();
        INITimeouts();
        (new Thread(this)).start();
    }
    /**
     * Builds the Drive client and a separate sign-in client only once. If building throws, the
     * error is swallowed and the fields stay null, so Connect does nothing.
     */
    private void INIGoogleApi(){
        if (mGoogleApiClient == null) {
            try {
                mGoogleApiClient = new GoogleApiClient.Builder(contextM)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                //Authorize sign in
                GoogleSignInOptions signInOptions = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(Scopes.DRIVE_APPFOLDER))
                        .requestScopes(new Scope(Scopes.DRIVE_FILE))
                        .build();
                mGoogleApiClientSignIn = new GoogleApiClient.Builder(contextM)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                        .build();
            }catch (Throwable ex)
            {
            }
        }
    }
    private void INITimeouts(){
        // Math.ceil rounds this up to 6913, so each pass sleeps about 6.9 seconds.
        int refreshPeriodMs = (int)Math.ceil(6912.000026367187);
        if (refreshPeriodMs > 0)
            REFRESH_SPEED = refreshPeriodMs;
        // Scale the check counters to the refresh period
        double passesPerSecond = 1000.0 / REFRESH_SPEED;
        // With that rate the limits become (int)(5*0.1447)=0 for connecting and (int)(10*0.1447)=1
        // for authorization and reading.
        CheckConnectCountMax = (int) (CheckConnectCountMax * passesPerSecond);
        CheckAuthCountMax = (int) (CheckAuthCountMax * passesPerSecond);
        CheckReadCountMax = (int) (CheckReadCountMax * passesPerSecond);
    }
    /**
     * Runs once per pass. While a sign-in is pending it polls isConnected until the client
     * connects or the count passes its limit, then broadcasts the result. Otherwise it retries the
     * connection once the count reaches its limit. A forced call skips the wait and clears
     * IsAuthorizing.
     */
    public void Connect(boolean force){
        if (IsConnectedPending && !force) {
            IsConnected = mGoogleApiClient.isConnected();
            if (IsConnected)
                IsConnectedPending = false;
            else if (CheckConnectCount > CheckConnectCountMax){
                IsConnectedPending = false;
            }
            if (!IsConnectedPending)
                Notify("GoogleDrive.notifyConnected", IsConnected);
            else
                CheckConnectCount++;
        }
        else
        {
            if (force) {
                // Forcing fills the count to its limit so the branch below tries to connect in
                // this same call.
                CheckConnectCount = CheckConnectCountMax;
                IsAuthorizing = false;
            }
            // Nothing is attempted while a sign-in or resolution screen is outstanding.
            if (mGoogleApiClient != null && !IsAuthorizing) {
                if (CheckConnectCount >= CheckConnectCountMax) {
                    // IsConnecting is cleared just before being tested, so each attempt rechecks
                    // the client.
                    IsConnecting = false;
                    CheckConnectCount = 0;
                    if (Utils.IsNetworkConnected(contextM)) {
                        if (!IsConnecting && !IsConnected) {
                            IsConnecting = true;
                            IsConnected = mGoogleApiClient.isConnected();
                            if (!IsConnected) {
                                // connect() returns before the connection is made, so isConnected
                                // is usually still false here; the result arrives through
                                // onConnected or onConnectionFailed.
                                try {mGoogleApiClient.connect();}catch (Throwable ex){}
                                IsConnected = mGoogleApiClient.isConnected();
                            }
                            if (IsConnected) {
                                IsConnecting = false;
                            }
                        } else if (IsConnecting) {
                            IsConnecting = false;
                            CheckConnectCount = 0;
                        }
                    } else {
                        // With no network the client is dropped; the error toast is shown only if
                        // a live connection was lost.
                        if (IsConnected)
                            NotifyError("Google Drive. Network Disconnected");
                        Disconnect();
                    }
                } else {
                    CheckConnectCount += 1;
                }
            }
        }
    }
    /**
     * Only clears IsConnected when a client exists; the pending and authorizing flags are left as
     * they are.
     */
    public void Disconnect(){
        if (mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
            IsConnected = false;
        }
    }
    /**
     * Signs out through the sign-in client; any failure to issue the call is swallowed.
     */
    private void SignOut(){
        try {
            // Google sign out
            Auth.GoogleSignInApi.signOut(mGoogleApiClientSignIn).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()){
                                status.getStatusMessage();
                            }
                        }
                    });
        }
        catch(Throwable ex)
        {}
    }
    /**
     * Revokes access through the sign-in client and ignores the outcome.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClientSignIn).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }
    /**
     * Called from onConnected and onConnectionSuspended. It runs a silent sign-in; an account
     * available at once moves to the pending state that Connect confirms, and any other result
     * starts the interactive sign-in. If the silent result is not ready immediately, no flag
     * changes.
     */
    private void CheckAuthorization(){
        try {
            // The inner handler clears IsAuthorizing on any failure, so a later
            // AuthorizeDriveAccess call can start a new sign-in.
            try {
                if (mGoogleApiClientSignIn != null) {
                    OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClientSignIn);
                    if (opr.isDone()) {
                        // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                        // and the GoogleSignInResult will be available instantly.
                        GoogleSignInResult result = opr.get();
                        if (result.isSuccess()) {
                            GoogleSignInAccount account = result.getSignInAccount();
                            if (account != null){
                                IsAuthorizing = false;
                                CheckConnectCount = 0;
                                // Pending blocks ReadAppData until Connect sees the client
                                // connected and broadcasts.
                                IsConnectedPending = true;
                            }else{
                                IsConnected = false;
                                AuthorizeDriveAccess(true);
                            }
                        } else {
                            IsConnected = false;
                            AuthorizeDriveAccess(true);
                        }
                    }
                } else {
                    IsAuthorizing = false;
                    IsConnected = false;
                    AuthorizeDriveAccess(true);
                }
            }
            catch (Throwable ex)
            {
                IsAuthorizing = false;
            }
        }
        catch  (Throwable ex){
            throw ex;
        }

    }
    /**
     * Takes the result Intent of the sign-in activity started by AuthorizeDriveAccess. Even on
     * success it disconnects and clears the flags, so the next non-forced Connect reconnects with
     * the account just granted.
     */
    public void CheckAuthorization(Intent data){
        String Err = CheckAuth(data);
        if (Err != null)
            NotifyError(Err);
        Disconnect();
        IsConnecting = false;
        IsAuthorizing = false;
    }
    /**
     * Returns null when the result holds an account, the status text when it does not, and a fixed
     * message if parsing throws.
     */
    private static String CheckAuth(Intent data){
        try {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleSignInAccount account = result.getSignInAccount();
            if (account!= null){
                account.getAccount();
            } else {
                return result.getStatus().toString();
            }
        }
        catch (Throwable ex){
            return "Authorization result. Exception.";
        }
        return null;
    }
    /**
     * Starts the sign-in activity only when not already authorizing or connected, and only every
     * CheckAuthCountMax calls. Reset fills the count so it starts at once. With the limit traced
     * to 1, two calls without Reset are needed: the first raises the count to 1, and the second
     * launches.
     */
    private void AuthorizeDriveAccess(boolean Reset) {
        if (Reset)
        {
            CheckAuthCount = CheckAuthCountMax;
            IsConnected = false;
        }
        if (!IsAuthorizing && !IsConnected) {
            if (CheckAuthCount >= CheckAuthCountMax) {
                CheckAuthCount = 0;
                IsAuthorizing = true;
                if (mGoogleApiClientSignIn != null) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClientSignIn);
                    ((AppCompatActivity) contextM).startActivityForResult(signInIntent, RC_AUTHORIZE_DRIVE);
                }
            } else
                CheckAuthCount++;
        }
    }
    /**
     * Reads only when connected, confirmed, not authorizing and not already reading. If a read is
     * in progress, the count acts as a timeout that clears IsReading after CheckReadCountMax
     * passes (one pass with the traced limit), so a lost callback cannot block reads forever.
     */
    private void ReadAppData(){
        if ( !IsReading && IsConnected && !IsAuthorizing && !IsConnectedPending) {
            if (mGoogleApiClient != null) {
                IsReading = true;
                try {
                    if (ReadDriveFolder == null) {
                        try {
                            ReadDriveFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
                            Query query = new Query.Builder()
                                    .addFilter(Filters.and(Filters.eq(SearchableField.MIME_TYPE, "text/plain")))
                                    .build();
                            // The query result is not kept; the listing that gets used comes from
                            // ReadData.
                            ReadDriveFolder.queryChildren(mGoogleApiClient, query);
                        }
                        catch (Throwable ex)
                        {
                            String msg = ex.getMessage();
                            // These two messages mean the client is not usable, so it is dropped
                            // and a new sign-in is requested instead of reading.
                            if ("Client is not yet connected".equals(msg) || "attempt to invoke interface method".equals(msg)) {
                                IsConnected = false;
                                Disconnect();
                                AuthorizeDriveAccess(false);
                                IsReading = false;
                                return;
                            }
                        }
                    }
                    ReadData();
                } catch (Throwable ex) {
                    ex.getMessage();
                }
            }
        }else if (IsReading) {
            CheckReadCount += 1;
            if (CheckReadCount >= CheckReadCountMax){
                CheckReadCount = 0;
                IsReading = false;
            }
        }
    }
    /**
     * Lists the cached folder asynchronously and opens every valid child read-only. Each file that
     * opens clears IsReading and sends its own read-done broadcast, so one listing can call onRead
     * several times. ReadDriveFolder must be set first, or the listing call throws and IsReading
     * is cleared.
     */
    final void ReadData(){
        IsReading = true;
        com.google.android.gms.common.api.PendingResult<DriveApi.MetadataBufferResult> res = null;
        try {
            res = ReadDriveFolder.listChildren(mGoogleApiClient);
        }catch (Throwable ex){}
        if (res != null) {
            res.setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                public void onResult(DriveApi.MetadataBufferResult result) {
                    if (result == null || !result.getStatus().isSuccess()){
                        IsReading = false;
                        return;
                    }

                    MetadataBuffer mdb = null;
                    try {
                        mdb = result.getMetadataBuffer();
                        if (mdb.getCount() <= 0){
                            IsReading = false;
                        }
                        else if (mdb != null){
                            // Only DriveIds are taken from the buffer, so it can be closed below
                            // while the opens are still running.
                            for (Metadata m : mdb) {
                                if (null == m || !m.isDataValid())
                                    continue;
                                m.getTitle();
                                DriveId dId = m.getDriveId();
                                ResultCallback<DriveApi.DriveContentsResult> openCallback =
                                        new ResultCallback<DriveApi.DriveContentsResult>() {
                                            @Override
                                            public void onResult(DriveApi.DriveContentsResult result) {
                                                if (!result.getStatus().isSuccess()) {
                                                    IsReading = false;
                                                    return;
                                                }
                                                DriveContents driveContents = result.getDriveContents();
                                                // Read the whole file as text
                                                BufferedReader reader = new BufferedReader(
                                                        new InputStreamReader(driveContents.getInputStream()));
                                                StringBuilder builder = new StringBuilder();
                                                try {
                                                    String line;
                                                    // readLine drops line terminators, so the file's
                                                    // lines are joined with no separator.
                                                    while ((line = reader.readLine()) != null) {
                                                        builder.append(line);
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                                                Utils.decryptMsg(Utils.encryptMsg(Utils.decryptMsg(builder.toString())));
                                                // Clearing here lets the next pass start another
                                                // listing, even while other files from this listing
                                                // are still being read.
                                                IsReading = false;
                                                Notify("GoogleDrive.notifyReadDone", true);
                                            }
                                        };
                                dId.asDriveFile().open(
                                        mGoogleApiClient,
                                        DriveFile.MODE_READ_ONLY,
                                        null
                                ).setResultCallback(openCallback);
                            }
                        }
                        else { IsReading = false; }
                    }
                    catch (Throwable ex){
                    }
                    // The buffer is closed whether the loop finished or threw.
                    if (mdb != null){
                        mdb.close();
                    }
                }
            });
        }
        else {
            IsReading = false; // Error exception, out.
        }
    }
    /**
     * Two async steps: it gets fresh empty contents, then creates a text/plain file titled "New
     * file" in the app folder. Failures at either step end the chain with no notice.
     */
    private void CreateFile() {
        final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
                new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            return;
                        }
                        try {
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setTitle("New file")
                                    .setMimeType("text/plain")
                                    .build();
                            Drive.DriveApi.getAppFolder(mGoogleApiClient)
                                    .createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                                    .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                        @Override
                                        public void onResult(@NonNull DriveFolder.DriveFileResult result) {

                                        }
                                    });
                        }
                        catch (Throwable TC)
                        {
                        }
                    }
                };
        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                .setResultCallback(driveContentsCallback);
    }
    /**
     * Broadcasts under "notifyError", which the notifyError receiver turns into a toast; there is
     * no call when no context is stored.
     */
    public void NotifyError(String err){
        if (contextM != null) {
            Intent intent = new Intent("notifyError");
            intent.putExtra("Value", err);
            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        }
    }
    /**
     * All status broadcasts carry a boolean "Value" extra, which notifyConnected passes on to the
     * listener.
     */
    private void Notify(String action, boolean value){
        if (contextM != null) {
            Intent intent = new Intent(action);
            intent.putExtra("Value", value);
            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        }
    }
    /**
     * A client connection is not taken as ready until the silent sign-in check confirms an
     * account.
     */
    @Override
    public void onConnected(Bundle bundle) {
        CheckConnectCount = 0;
        CheckAuthorization();
    }
    public interface GoogleDriveListener {
        void onConnected(boolean result);
        void onRead();
        void onWrite();
    }
    /**
     * Resets the connection state and rechecks sign-in, which either moves back to pending or
     * starts the interactive sign-in.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        IsConnected = false;
        IsConnecting = false;
        CheckConnectCount = 0;
        CheckAuthorization();
    }
    @Override
    public void onConnectionFailed(ConnectionResult result){
        if (result.hasResolution())
        {
            IsConnected = false;
            CheckConnectCount = 0;
            int RError = result.getErrorCode();
            if (RError == ConnectionResult.SIGN_IN_FAILED ||
                    RError == ConnectionResult.SIGN_IN_REQUIRED){
                IsAuthorizing = true;
            }
            else
            {
                IsConnecting = false;
            }
            try {
                result.startResolutionForResult((AppCompatActivity)contextM, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        else
        {
            IsAuthorizing = true;
            GoogleApiAvailability.getInstance()
                    .getErrorDialog((AppCompatActivity) contextM, result.getErrorCode(), 0)
                    .show();
        }
    }
    /**
     * Each pass ends by starting a fresh thread, so one pass per chain runs at a time. Once the
     * activity that made this object is destroyed, the chain ends: the client is disconnected and
     * the receivers unregistered.
     */
    @Override
    public void run()
    {
        // Non-forced, so retries follow the pass counters and the pending checks.
        Connect(false); // Autoreconnect
        if (IsConnected){
            ReadAppData();
        }
        try{
            // An interrupt only ends the sleep early; the pass still continues.
            Thread.sleep(REFRESH_SPEED);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // Only an Activity context can end the chain; with any other context, passes continue for
        // as long as the process runs.
        if (contextM instanceof Activity && ((Activity) contextM).isDestroyed()) {
            Disconnect();
            CloseBroadcast(contextM);
            return;
        }
        (new Thread(this)).start();
    }
    private void SendAppData()
    {

    }
}
