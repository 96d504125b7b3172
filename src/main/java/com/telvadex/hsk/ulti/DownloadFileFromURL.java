package com.telvadex.hsk.ulti;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telvadex.hsk.activity.ThemeCallBack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one file into the app's databases folder and shows 0–100 percent. doInBackground
 * returns null when the download failed, and onPostExecute then reports it through onClose.
 */
public class DownloadFileFromURL extends AsyncTask<String, String, String> {

    /**
     * Progress dialog to show user that the download is processing.
     */
    private ProgressDialog pDialog;
    /**
     * Must be non-null, because doInBackground calls it without the check that onPostExecute
     * makes.
     */
    private ThemeCallBack callBack;
    private String fileName;

    /**
     * Display progress bar. Download data not finished.
     *
     * @param context  Context from parent Activity.
     * @param fileName Name of the database file to write.
     * @param callBack Receives the download state.
     */
    public DownloadFileFromURL(Context context, String fileName, ThemeCallBack callBack) {
        pDialog = new ProgressDialog(context);
        pDialog.setMessage("Downloading data. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(false);
        this.fileName = fileName;
        this.callBack = callBack;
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
        // The target file, removed again if the download fails after creating it.
        File file = null;
        try {
            URL url = new URL(f_url[0]);

            // Open a connection to that URL.
            URLConnection ucon = url.openConnection();

            // fileLength and the data below come from this one connection.
            ucon.connect();

            // Total size, used to compute the progress.
            int fileLength = ucon.getContentLength();

            // Define InputStream to read from the URL connection.
            InputStream inputStream = new BufferedInputStream(ucon.getInputStream(), 8192);

            // Create a new file, specifying the path, and the filename
            // which we want to save the file as.
            File databaseFile = new File(AnalyticsApplication.getInstance().
                    getApplicationContext().getApplicationInfo().dataDir + File.separator + "databases");
            if (!databaseFile.exists()) {
                boolean success = databaseFile.mkdir();
                if (success) {
                    // Directory created successfully
                    databaseFile.mkdirs();
                }
            }

            // Target file; nothing is downloaded if it already exists.
            file = new File(databaseFile + File.separator + fileName);
            if (file.exists()) {
                // If the file already exists the task ends early, but onPostExecute still runs its
                // callbacks.
                inputStream.close();
                return "";
            }
            file.createNewFile();

            // Define OutputStream to for writing to the file.
            OutputStream outputStream = new FileOutputStream(file);

            // Temporary data will be stored here.
            byte data[] = new byte[1024];

            long total = 0;
            int count = 0;

            // Write the downloaded data into the file.
            while ((count = inputStream.read(data)) != -1) {
                // total is a long, so total * 100 cannot overflow. For example, 262144 of 524288
                // bytes gives 50.
                total += count;

                // Publish the progress of the current operation to the progressBar, when the
                // server gave the length.
                if (fileLength > 0) {
                    publishProgress("" + (int) ((total * 100) / fileLength));
                }

                // Write the downloaded data into the file via the write method of the OutputStream.
                outputStream.write(data, 0, count); // data, offset, count

                // These callbacks run on the background thread, once for each chunk of at most
                // 1024 bytes.
                callBack.onDownloadDataBaseNotComplete();
                // If the connection is lost, the streams below are still closed and the part
                // written is then removed.
                if(!callBack.isConnectInternet()) {
                    break;
                }
            }

            // Flush the output stream.
            outputStream.flush();

            // Close resources.
            outputStream.close();
            inputStream.close();

            // The loop ended at the break above, before the end of the data.
            if (count != -1) {
                file.delete();
                return null;
            }
            return "";
        } catch (Exception e) {
            // A failure removes the part written and returns null, which onPostExecute reports.
            Log.e("Error: ", String.valueOf(e.getMessage()));
            if (file != null) {
                file.delete();
            }
        }

        return null;
    }

    /**
     * Update progress bar on UI.
     *
     * @param progressStr current quantity of progress represents on progressBar.
     */
    @Override
    protected void onProgressUpdate(String... progressStr) {
        pDialog.setProgress(Integer.parseInt(progressStr[0]));
    }

    /**
     * Downloading the database file has been completed.
     */
    @Override
    protected void onPostExecute(String result) {
        // dismiss the dialog after the file was downloaded
        pDialog.dismiss();

        if(callBack != null) {
            if(callBack.isConnectInternet() && result != null) {
                // These are called in this order only when connected and downloaded; otherwise
                // only onClose is called.
                callBack.onDeleteDatabase();
                callBack.onDownloadDatebaseSuccess();
                callBack.onDownloadDataBaseComplete();
            } else {
                callBack.onClose();
            }
        }
    }

}
