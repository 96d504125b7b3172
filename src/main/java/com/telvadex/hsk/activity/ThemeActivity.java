/*
 * Startup screen that makes sure the local hsk.sqlite data matches the server's latest database
 * before MainActivity opens. It asks the server for a database name and download URL and compares
 * the name with LAST_UPDATE in the MyPref preferences. When the two differ, it deletes the old
 * hsk.sqlite and hsk.zip and starts DownloadFileFromURL, passing this activity, which implements
 * ThemeCallBack. onDownloadDatebaseSuccess stores the name, runs the UnZipFile task when
 * hsk.sqlite is missing, and ends in startMainActivity. A DOWNLOAD_DATABASE flag of 1 makes init
 * discard a leftover hsk.zip before contacting the server again.
 */
package com.telvadex.hsk.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.AnalyticsApplication;
import com.telvadex.hsk.ulti.ConnectionDetector;
import com.telvadex.hsk.ulti.Decompress;
import com.telvadex.hsk.ulti.DialogCallBack;
import com.telvadex.hsk.ulti.DownloadFileFromURL;
import com.telvadex.hsk.ulti.DownloadMultipleFiles;
import com.telvadex.hsk.ulti.GuideDialogFragment;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.ServerCallback;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeActivity extends AppCompatActivity implements ThemeCallBack {
    private static final String TAG = "ThemeActivity";
    /**
     * Name to store as LAST_UPDATE. Every response and error path in getDatabase sets it before
     * onDownloadDatebaseSuccess reads it.
     */
    String last_update;
    /**
     * Created in init before any request is made, so isConnectInternet can rely on it afterwards.
     */
    ConnectionDetector cd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        init();
    }
    /**
     * Both branches run the same steps. If DOWNLOAD_DATABASE is 1, hsk.zip is deleted and the flag
     * is reset to 0 through onDownloadDataBaseComplete; then getDatabase runs. Offline, these
     * steps wait for the dialog to be closed with OK or dismissed; online, they run 500 ms later
     * on the main thread.
     */
    private void init () {
        cd = new ConnectionDetector(this);
        if(!cd.isConnectingToInternet()) {
            GuideDialogFragment.newInstance("Không thể kết nối Internet...", "Vui lòng kiểm tra lại kết nối mạng...",
                    "OK", new DialogCallBack() {
                        @Override
                        public void onDismiss() {
                            MySharePreferences.preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                            if (MySharePreferences.preferences.getInt("DOWNLOAD_DATABASE",0) == 1) {
                                String DB_PATH = getApplicationInfo().dataDir + "/databases/";
                                File zip = new File(DB_PATH + "hsk.zip");
                                if (zip.exists()) {
                                    zip.delete();
                                    Log.d(TAG, "Delete hsk.zip from data dir...");
                                }
                                onDownloadDataBaseComplete();
                            }
                            // Called even without a connection: the request's error listener then
                            // falls back to an existing hsk.sqlite or finishes the activity.
                            getDatabase();
                        }

                        @Override
                        public void onOk() {
                            MySharePreferences.preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                            if (MySharePreferences.preferences.getInt("DOWNLOAD_DATABASE", 0) == 1) {
                                String DB_PATH = getApplicationInfo().dataDir + "/databases/";
                                File zip = new File(DB_PATH + "hsk.zip");
                                if (zip.exists()) {
                                    zip.delete();
                                    Log.d(TAG, "Delete hsk.zip from data dir...");
                                }
                                onDownloadDataBaseComplete();
                            }
                            getDatabase();
                        }
                    }).show(getSupportFragmentManager(), "Dialog info");
        }
        else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MySharePreferences.preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                    if (MySharePreferences.preferences.getInt("DOWNLOAD_DATABASE",0) == 1) {
                        String DB_PATH = getApplicationInfo().dataDir + "/databases/";
                        File zip = new File(DB_PATH + "hsk.zip");
                        if (zip.exists()) {
                            zip.delete();
                            Log.d(TAG, "Delete hsk.zip from data dir...");
                        }
                        onDownloadDataBaseComplete();
                    }
                    getDatabase();
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownloadDatebaseSuccess() {
        // Storing last_update lets a later launch that receives the same server name skip the
        // download. For example, stored hsk_a and server hsk_b trigger a download, and after this
        // call the stored value is hsk_b.
        MySharePreferences.preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();
        MySharePreferences.editor.putString("LAST_UPDATE",last_update);
        MySharePreferences.editor.commit();

        // getDatabase deletes hsk.sqlite before any download, so a fresh download always takes the
        // unzip path; when the file already exists the main screen opens directly.
        if(!checkFile("hsk.sqlite")) {
            new UnZipFile().execute();
        }
        else{
            startMainActivity();
        }
    }

    @Override
    public void onDeleteDatabase() {
        // Removes only the extracted database; hsk.zip and the preferences stay as they are.
        String DB_PATH = getApplicationInfo().dataDir + "/databases/";
        File sqlite = new File(DB_PATH + "hsk.sqlite");
        if (sqlite.exists()) {
            sqlite.delete();
            Log.d(TAG, "Delete database hsk.sqlite");
        }
    }

    @Override
    public void onDownloadDataBaseComplete() {
        MySharePreferences.preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();
        // 0 means there is nothing to clean up; init only acts when the value is 1.
        MySharePreferences.editor.putInt("DOWNLOAD_DATABASE", 0);
        MySharePreferences.editor.commit();
    }

    @Override
    public void onDownloadDataBaseNotComplete() {
        MySharePreferences.preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();
        // With the flag at 1, the next launch deletes hsk.zip before asking the server again.
        MySharePreferences.editor.putInt("DOWNLOAD_DATABASE", 1);
        MySharePreferences.editor.commit();
    }

    @Override
    public void onClose() {
        // Both ways of leaving the dialog call finish, so the activity closes whichever one the
        // user takes.
        GuideDialogFragment.newInstance("Không thể tải về dữ liệu...", "Ứng dụng sẽ đóng...",
                "OK", new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        finish();
                    }

                    @Override
                    public void onOk() {
                        finish();
                    }
                }).show(getSupportFragmentManager(), "Dialog info");
    }

    @Override
    public boolean isConnectInternet() {
        return cd.isConnectingToInternet();
    }

    /**
     * Only tests whether the named file exists under dataDir/databases/.
     */
    public boolean checkFile(String dbName) {
        String DB_PATH = getApplicationInfo().dataDir + "/databases/";
        File file = new File(DB_PATH + dbName);
        if (file.exists()) {
            return true;
        }

        return false;
    }

    /*
        * Hàm lấy tên database mới nhất từ server
        * Cập nhật dữ liệu tính từ lần cập nhật mới nhất.
        */
    public void getDatabase () {
        // The response must carry string fields name and data. A missing field raises
        // JSONException, which is only printed. Volley delivers both listeners on the main thread,
        // so they can show Toasts and work with files directly.
        String url = AnalyticsApplication.SERVER_URL + "index.php?task=view";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String database_name = response.getString("name");
                    String url = response.getString("data");
                    MySharePreferences.preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                    last_update = MySharePreferences.preferences.getString("LAST_UPDATE","");
                    //Kiểm tra phiên bản dữ liệu trên máy; chỉ tải file nằm trên máy chủ của ứng dụng
                    if(!last_update.equals(database_name) && url.startsWith(AnalyticsApplication.SERVER_URL)) {
                        //Nếu khác, tải về
                        Toast.makeText(ThemeActivity.this, "Đang cập nhật dữ liệu...", Toast.LENGTH_LONG).show();
                        // Set only on the download path. When the name matches, or the data URL
                        // does not start with SERVER_URL, last_update keeps the stored value, and
                        // onDownloadDatebaseSuccess rewrites it unchanged and uses whatever
                        // hsk.sqlite or hsk.zip is already present.
                        last_update = database_name;
                        String DB_PATH = getApplicationInfo().dataDir + "/databases/";
                        File sqlite = new File(DB_PATH + "hsk.sqlite");
                        // Old files are removed first so that checkFile later finds hsk.sqlite
                        // missing and unzips the new archive, and so the download does not meet a
                        // stale hsk.zip.
                        if (sqlite.exists()) {
                            sqlite.delete();
                            Log.d(TAG, "Delete hsk.sqlite from data dir...");
                        }
                        File zip = new File(DB_PATH + "hsk.zip");
                        if (zip.exists()) {
                            zip.delete();
                            Log.d(TAG, "Delete hsk.zip from data dir...");
                        }
                        new DownloadFileFromURL(ThemeActivity.this, "hsk.zip",ThemeActivity.this).execute(url);
                    }
                    else {
                        onDownloadDatebaseSuccess();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Resets last_update to the stored name, so the fallback below rewrites
                // LAST_UPDATE unchanged.
                last_update = getSharedPreferences("MyPref", MODE_PRIVATE).getString("LAST_UPDATE", "");
                String DB_PATH = getApplicationInfo().dataDir + "/databases/";
                File sqlite = new File(DB_PATH + "hsk.sqlite");
                // A failed request is not fatal when an extracted database exists; without one the
                // activity finishes.
                if (sqlite.exists()) {
                    onDownloadDatebaseSuccess();
                }
                else {
                    finish();
                }
            }
        });

        // Adding request to request queue
        AnalyticsApplication.getInstance().addToRequestQueue(jsObjRequest,
                "json_obj_get_database");
    }

    /*
    * Redirect to main activity
    * */
    public void startMainActivity() {
        // After 700 ms MainActivity starts. overridePendingTransition must come right after
        // startActivity to apply the slide animation, and finish removes this screen from the back
        // stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intentMain = new Intent(ThemeActivity.this, MainActivity.class);
                startActivity(intentMain);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                finish();
            }
        }, 700);
    }

    /*
    * Lấy danh sách sounds
    * */
    public void getAudios() {
        // Missing audio files are fetched first, then images, then the main screen opens; a
        // failure at either step finishes the activity. When getDownloadLink returns no URLs, the
        // audio step is skipped.
        ArrayList<String> sounds = new ArrayList<>();
        String[] sound_urls = getDownloadLink(sounds);
        if (sound_urls.length > 0 && sounds.size() >0) {
            new DownloadMultipleFiles(1, sounds, this, new ServerCallback() {
                @Override
                public void onSuccess() {
                    getImages();
                }

                @Override
                public void onFail() {
                    finish();
                }
            }).execute(sound_urls);
        }
        else {
            //Tải hình ảnh
            getImages();
        }
    }

    /**
     * For each listed name whose file is absent from the HSKPractice folder on external storage,
     * adds the name to sounds and its server URL to the returned array, so index j in the array
     * pairs with element j in sounds.
     */
    public String[] getDownloadLink (ArrayList<String> sounds) {
        ArrayList<String> list_sound_files = new ArrayList<>();
        int i,j;
        j=0;
        String[] sound_url = new String[list_sound_files.size()];

        File root = new File(Environment.getExternalStorageDirectory().getPath(), "HSKPractice");
        boolean doSave = false;
        if (!root.exists()) {
            doSave = root.mkdir();
        }
        if (doSave) {
            root.mkdirs();
        }

        for(i=0; i<list_sound_files.size(); i++) {
            File file = new File(root + File.separator + list_sound_files.get(i));
            if (!file.exists()) {
                sound_url[j] = AnalyticsApplication.SERVER_URL + "audio/" + list_sound_files.get(i);
                sounds.add(list_sound_files.get(i));
                j++;
            }
        }

        return sound_url;
    }

    /*
        * Lấy danh sách hình ảnh
        * */
    public void getImages() {
        ArrayList<String> images = new ArrayList<>();
        String[] image_urls = getDownloadLinkImage(images);
        if (image_urls.length > 0 && images.size() >0) {
            new DownloadMultipleFiles(2, images, this, new ServerCallback() {
                @Override
                public void onSuccess() {
                    //Bắt đầu trang chính
                    startMainActivity();
                }

                @Override
                public void onFail() {
                    finish();
                }
            }).execute(image_urls);
        }
        else {
            //Bắt đầu trang chính
            startMainActivity();
        }
    }

    /**
     * Same pattern as getDownloadLink, except entries may carry a path: the URL uses the full
     * entry, while images receives only the text after its first images/.
     */
    public String[] getDownloadLinkImage (ArrayList<String> images) {
        ArrayList<String> list_image_files = new ArrayList<>();
        String[] image_url = new String[list_image_files.size()];
        int i, j;
        j=0;
        String file_name;

        File root = new File(Environment.getExternalStorageDirectory().getPath(), "HSKPractice");
        boolean doSave = false;
        if (!root.exists()) {
            doSave = root.mkdir();
        }
        if (doSave) {
            root.mkdirs();
        }

        for(i=0; i<list_image_files.size(); i++) {
            String name = list_image_files.get(i);
            // Example: in lesson/images/a.png the text images/ starts at index 7, so the cut
            // starts at 7 + 7 = 14 and gives a.png. When images/ is absent, indexOf returns -1 and
            // the cut starts at index 6.
            file_name = name.substring(name.indexOf("images/") + "images/".length(), name.length());
            File file = new File(root + File.separator + file_name);
            if(!file.exists()) {
                image_url[j] = AnalyticsApplication.SERVER_URL + "images/" + list_image_files.get(i);
                images.add(file_name);
                j++;
            }
        }

        return image_url;
    }

    /**
     * Runs Decompress.unzip on hsk.zip off the main thread behind a progress dialog that cannot be
     * cancelled, then opens the main screen.
     */
    private class UnZipFile extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(ThemeActivity.this);
            pDialog.setMessage("Unzipping data. Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Repeats the hsk.sqlite check on the worker thread, so nothing is unzipped over an
            // existing database.
            if(!checkFile("hsk.sqlite")) {
                String inputFile = getApplicationInfo().dataDir + "/databases/hsk.zip";
                String outputDir = getApplicationInfo().dataDir + "/databases/";
                Decompress.unzip(inputFile, outputDir);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            pDialog.dismiss();
            // Runs on the main thread after doInBackground, including when the check skipped the
            // unzip.
            startMainActivity();
        }
    }
}
