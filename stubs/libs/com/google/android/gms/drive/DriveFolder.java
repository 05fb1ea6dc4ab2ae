// Plain stand-in for Google Play services used by googledrive/: the local app folder. Its files are
// listed, filtered by a query and created for real.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists and creates plain files directly in one local directory, ignoring the client and answering
 * immediately; subfolders are skipped, and unlike Play services, createFile refuses any mime type
 * but text/plain.
 */
public class DriveFolder
{
    private final File dir;

    DriveFolder(File dir)
    {
        this.dir = dir;
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client)
    {
        return queryChildren(client, new Query.Builder().build());
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query)
    {
        List<Metadata> found = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
            {
                Metadata m = new Metadata(f);
                if (f.isFile() && query.matches(m))
                    found.add(m);
            }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(Status.RESULT_SUCCESS, new MetadataBuffer(found)));
    }

    // The folder holds text files only, so other mime types fail.
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents)
    {
        Status status = Status.RESULT_SUCCESS;
        if (!Metadata.MIME_TYPE.equals(changeSet.mimeType))
            status = new Status(CommonStatusCodes.DEVELOPER_ERROR, "Only " + Metadata.MIME_TYPE + " files");
        else
            try
            {
                Files.write(new File(dir, changeSet.title).toPath(), contents.data);
            }
            catch (IOException ex)
            {
                status = new Status(CommonStatusCodes.INTERNAL_ERROR, ex.toString());
            }
        return new PendingResult<>(new DriveFileResult(status));
    }

    public static class DriveFileResult
    {
        private final Status status;

        DriveFileResult(Status status)
        {
            this.status = status;
        }

        public Status getStatus()
        {
            return status;
        }
    }
}
