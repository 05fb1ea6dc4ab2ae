// Plain stand-in for Google Play services used by googledrive/: the app folder is the local folder
// drive-appfolder in the app's files dir, created on demand.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi
{
    DriveApi()
    {
    }

    public DriveFolder getAppFolder(GoogleApiClient client)
    {
        if (!client.isConnected())
            throw new IllegalStateException("Client is not yet connected");
        File dir = new File(client.getContext().getFilesDir(), "drive-appfolder");
        dir.mkdirs();
        return new DriveFolder(dir);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client)
    {
        // Unlike the real call, which can report a failure status, this one always succeeds, with
        // empty contents.
        return new PendingResult<>(new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(new byte[0])));
    }

    public static class MetadataBufferResult
    {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer)
        {
            this.status = status;
            this.buffer = buffer;
        }

        public Status getStatus()
        {
            return status;
        }

        public MetadataBuffer getMetadataBuffer()
        {
            return buffer;
        }
    }

    public static class DriveContentsResult
    {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents)
        {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus()
        {
            return status;
        }

        public DriveContents getDriveContents()
        {
            return contents;
        }
    }
}
