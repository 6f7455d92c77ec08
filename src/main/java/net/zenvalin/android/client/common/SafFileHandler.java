/*
 * FileHandler that opens output files and checks directories. From KitKat onward, for paths that
 * FileUtils places on external storage, openOutput goes through a MediaStore URI before Lollipop
 * and through Storage Access Framework tree URIs from Lollipop on. In the same case, check asks
 * FileUtils.checkMediaWritable. In every other case plain java.io is used. The tree URIs come from
 * the constructor or, when null, are loaded from FileUtils.getPersistedUris on first use and kept
 * for later calls.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.archive.FileHandler;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//================================================================================
public class SafFileHandler implements FileHandler {

    //--------------------------------------------------------------------------------
    private Context context = null;
    private Uri[] treeUris = null;

    //--------------------------------------------------------------------------------
    public SafFileHandler(Context context, Uri[] treeUris) {
        this.context = context;
        this.treeUris = treeUris;
    }

    //--------------------------------------------------------------------------------
    @Override
    public OutputStream openOutput(File outFile, boolean append) throws IOException {
        OutputStream ret = null;

        do {
            // A null file is reported as FileNotFoundException rather than a null stream.
            if (null == outFile)
                throw new FileNotFoundException();

            // Below KitKat, without a context, or off external storage, a plain FileOutputStream
            // is opened directly.
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (null != context) && FileUtils.isOnExternalStorage(context, outFile)))
                ret = new FileOutputStream(outFile, append);
            else {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Uri uri = FileUtils.getOrInsertMediaUri(context, outFile.getAbsolutePath());
                        if (null == uri)
                            throw new FileNotFoundException();

                        // Mode "wa" appends and "w" writes, matching the append flag of the
                        // FileOutputStream branch.
                        ret = context.getContentResolver().openOutputStream(uri, append ? "wa" : "w");
                    }
                    else {
                        // The lazy load runs only while treeUris is null, so the URIs fetched once
                        // serve every later call on this instance.
                        if (null == treeUris)
                            treeUris = FileUtils.getPersistedUris(context);
                        DocumentFile file = FileUtils.getDocumentFile(context, treeUris, outFile, false, true);
                        // A path that cannot be mapped to a DocumentFile is reported as
                        // FileNotFoundException.
                        if (null == file)
                            throw new FileNotFoundException();

                        ret = context.getContentResolver().openOutputStream(file.getUri(), append ? "wa" : "w");
                    } // if
                }
                catch (FileNotFoundException fnfe) {
                    // FileNotFoundException and other IOExceptions pass through unchanged. Any
                    // other exception is printed and wrapped in an IOException, so callers see
                    // only the declared type.
                    throw fnfe;
                }
                catch (IOException ioe) {
                    throw ioe;
                }
                catch (Exception all) {
                    all.printStackTrace();
                    throw new IOException(all);
                } // try
            } // if

        } while (false);

        return ret;
    } //openOutput

    //--------------------------------------------------------------------------------
    @Override
    public boolean check(File dir) {
        boolean ret = false;

        do {
            if (null == dir)
                break;

            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (null != context) && FileUtils.isOnExternalStorage(context, dir)))
                ret = dir.mkdirs() || dir.isDirectory();
            else {
                if (null == treeUris)
                    treeUris = FileUtils.getPersistedUris(context);

                // Uses the same lazily loaded tree URIs as openOutput, so whichever method runs
                // first loads them for both.
                ret = FileUtils.checkMediaWritable(context, treeUris, dir);
            } // if

        } while (false);

        return ret;
    }

} //SafFileHandler
