package com.telvadex.hsk.ulti;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Downloads each URL to HSKPractice on external storage, under the matching name from rowItems.
 * Progress counts files, not bytes.
 */
public class DownloadMultipleFiles extends AsyncTask<String, Integer, String> {

    /**
     * Progress dialog to show user that the download is processing.
     */
    ProgressDialog pDialog;
    int noOfURLs;
    int type;
    int index;
    // Set when a file could not be downloaded; onPostExecute then reports onFail.
    boolean failed;
    List<String> rowItems;
    ServerCallback callback;

    /**
     * Display progress bar. Download data not finished.
     *
     * @param context  Context from parent Activity.
     */
    public DownloadMultipleFiles(int type, List<String> rowItems, Context context, ServerCallback callback) {
        this.rowItems = rowItems;
        this.type = type;
        this.noOfURLs = rowItems.size();
        pDialog = new ProgressDialog(context);
        if(type == 1) {
            pDialog.setMessage("Đang tải audio. Vui lòng đợi...");
        } else {
            pDialog.setMessage("Đang tải hình ảnh. Vui lòng đợi...");
        }
        pDialog.setIndeterminate(false);
        // Max is the row count, and the loop in doInBackground also runs over rowItems.
        pDialog.setMax(noOfURLs);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(false);
        this.callback = callback;
    }

    /**
     * Before starting background thread Show Progress Bar Dialog.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog.show();
    }

    /**
     * Downlaoding file in background thread.
     */
    @Override
    protected String doInBackground(String... f_url) {
        // The caller must pass at least rowItems.size() URLs, in row order. f_url.length here only
        // decides whether the loop runs.
        noOfURLs = f_url.length;
        if(noOfURLs > 0) {
            for (int i=0; i<rowItems.size(); i++){
                downloadImage(f_url[i], rowItems.get(i));
                // index is set only after the file returns, so progress during file i still reads
                // the previous index.
                index = i;
            }
        }

        return null;
    }

    private void downloadImage(String url, String fileName){
        // The target file, removed again if its download fails after creating it.
        File file = null;
        try {
            URL fileUrl = new URL(url);

            // Open a connection to that URL.
            URLConnection ucon = fileUrl.openConnection();

            ucon.connect();

            // The result is discarded; progress does not use byte counts.
            ucon.getContentLength();

            // Define InputStream to read from the URL connection.
            InputStream inputStream = new BufferedInputStream(ucon.getInputStream(), 8192);

            // Create a new file, specifying the path, and the filename
            // which we want to save the file as.
            File filePath = new File(Environment.getExternalStorageDirectory().getPath(),"HSKPractice");

            if (!filePath.exists()) {
                boolean success = filePath.mkdir();
                if (success) {
                    // Directory created successfully
                    filePath.mkdirs();
                }
            }

            // Target file; nothing is downloaded if it already exists.
            file = new File(filePath + File.separator + fileName);
            if (file.exists()) {
                // Existing files are left as they are and are not downloaded again.
                inputStream.close();
                return;
            }
            file.createNewFile();

            // Define OutputStream to for writing to the file.
            OutputStream outputStream = new FileOutputStream(file);

            // Temporary data will be stored here.
            byte data[] = new byte[1024];

            int count = 0;

            // Write the downloaded data into the file.
            while ((count = inputStream.read(data)) != -1) {
                // Publish the progress of the current operation to the progressBar.

                float currProgress = (index+1)*noOfURLs*1.0f/noOfURLs;
                publishProgress((int)currProgress);

                // Write the downloaded data into the file via the write method of the OutputStream.
                outputStream.write(data, 0, count); // data, offset, count
            }

            // Flush the output stream.
            outputStream.flush();

            // Close resources.
            outputStream.close();
            inputStream.close();

        } catch (Exception e) {
            // A failed file is removed and skipped, and the whole download reported as failed.
            if (file != null) {
                file.delete();
            }
            failed = true;
        }
    }

    /**
     * Update progress bar on UI.
     *
     * @param progress current quantity of progress represents on progressBar.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        pDialog.setProgress(progress[0]);
    }

    /**
     * Downloading the files has been completed.
     */
    @Override
    protected void onPostExecute(String result) {
        // dismiss the dialog after the file was downloaded
        if (pDialog != null) {
            pDialog.dismiss();
        }

        // callback must be non-null.
        if (failed) {
            callback.onFail();
        } else {
            callback.onSuccess();
        }
    }

}
