/*
 * Runs as an AsyncTask. A non-cancelable progress dialog is shown on the main thread, the zip is
 * downloaded and unpacked on a background thread, and the result is handled back on the main
 * thread. doInBackground returns true only when the server answered 200, the body was saved, and
 * unzip found at least one entry. Every other path returns false: a different status code, any
 * exception, or an empty archive. The downloaded zip is deleted after every attempt, whether it
 * succeeds or fails.
 */
package com.ixnelia.comicmemescarttonmaker.uttils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the comic assets zip to a file in the cache folder and unpacks it into
 * ViewUtils.baseDir (text_stickers, font, gradients, image_stickers). onComplete runs on the main
 * thread only when both steps worked; a failure shows a message and leaves the assets not ready.
 */
@SuppressLint("StaticFieldLeak")
public class ComicsDownloadTask extends AsyncTask<Void, Void, Boolean> {

    public interface DownloadCallback {
        void onComplete();
    }

    private final Context context;
    private final String fileName;
    private final String url;
    private final DownloadCallback callback;
    private ProgressDialog progressDialog;

    public ComicsDownloadTask(Context context, String fileName, String url, DownloadCallback callback) {
        this.context = context;
        this.fileName = fileName;
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Downloading comic assets...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zipFile = new File(context.getCacheDir(), fileName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds between reads.
            // Either one throws an exception, which the catch turns into false.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // This early return still runs both finally blocks, so the connection is closed
                // and the cache file is deleted.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(zipFile)) {
                    copy(input, output);
                }
            } finally {
                // The nested finally closes the connection before unzipping, so the network is
                // released whether or not the copy worked.
                connection.disconnect();
            }
            return unzip(zipFile, ViewUtils.baseDir);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // This runs after the return value is computed, on success too, so unpacked files
            // remain and the zip itself never stays in the cache.
            zipFile.delete();
        }
    }

    /**
     * Returns false when the file holds no zip entries, which is what ZipInputStream reports for
     * a file that is not a zip at all.
     */
    private boolean unzip(File zipFile, File targetDir) throws IOException {
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are joined onto the target folder, so folders inside the zip become
                // folders under baseDir.
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // File entries can come before their folder entry, so parent folders are
                    // created here too.
                    file.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(file)) {
                        // At the end of the current entry, ZipInputStream's read returns -1, so
                        // copy writes just this one file.
                        copy(zip, output);
                    }
                }
                // Folder entries count as well, so an archive that holds only folders still
                // reports success.
                count++;
            }
        }
        return count > 0;
    }

    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Only the n bytes just read are written, since the last read usually fills only part of
        // the buffer.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // The result is never null, because doInBackground returns a value on every path.
        if (success)
            callback.onComplete();
        else
            Toast.makeText(context, "Download failed, please check your internet connection and try again", Toast.LENGTH_LONG).show();
    }
}
