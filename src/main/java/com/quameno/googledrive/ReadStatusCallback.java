/*
 * Handles a Drive Status result for a read: successes and unlisted failures continue with
 * ReadData. Code 1507, network errors and developer errors stop the chain, each with its own
 * handling of the drive's state. It uses the package-visible CheckReadCount, IsReading and
 * ReadData of GoogleDrive.
 */
package com.quameno.googledrive;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class ReadStatusCallback implements ResultCallback<Status> {
    /**
     * The GoogleDrive instance whose read state this callback updates.
     */
    final GoogleDrive drive;
    ReadStatusCallback(GoogleDrive drive){
        this.drive = drive;
    }
    @Override
    public void onResult(@NonNull Status result)
    {
            int resultCode = result.getStatusCode();

            if (!result.isSuccess()) {
                if (resultCode == 1507) {
                    // Drive rate limit: restart the read wait count
                    drive.CheckReadCount = 0;
                    // IsReading stays set, so the read timeout in ReadAppData clears it later.
                    return;
                } else if (resultCode == CommonStatusCodes.NETWORK_ERROR) {
                    drive.NotifyError("Google Drive. Not Status to Network");
                    drive.Disconnect();
                    // Clearing the flag lets a read start again once a later pass reconnects.
                    drive.IsReading = false;
                    return;
                } else if (resultCode == CommonStatusCodes.NETWORK_ERROR) {
                    return;
                } else if (resultCode == CommonStatusCodes.DEVELOPER_ERROR) {
                    return;
                }
            }
            // Reached on success and on any failure code not handled above.
            drive.ReadData();
    }
}
