// Plain stand-in for Google Play services used by googledrive/: a file in the local app folder, opened
// for reading by loading its bytes.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the whole local file at once and returns the result immediately, ignoring the client;
 * unlike Play services, any mode but MODE_READ_ONLY throws.
 */
public class DriveFile
{
    public static final int MODE_READ_ONLY = 268435456;
    private final File file;

    DriveFile(File file)
    {
        this.file = file;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener)
    {
        if (mode != MODE_READ_ONLY)
            throw new IllegalArgumentException("Only MODE_READ_ONLY is supported");
        DriveApi.DriveContentsResult result;
        try
        {
            byte[] data = Files.readAllBytes(file.toPath());
            if (listener != null)
                listener.onProgress(data.length, data.length);
            result = new DriveApi.DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(data));
        }
        catch (IOException ex)
        {
            result = new DriveApi.DriveContentsResult(new Status(CommonStatusCodes.INTERNAL_ERROR, ex.toString()), null);
        }
        return new PendingResult<>(result);
    }

    public interface DownloadProgressListener
    {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
