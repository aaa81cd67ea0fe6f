/*
 * Records a network audio stream to external storage on a background AsyncTask, then renames the
 * capture to a timestamped file. startRecord launches the task, whose loop copies bytes into
 * Moore/temporal.mp3 until the stream ends or stopRecord sets the shared flag. Progress goes to
 * RecorderListener on the UI thread. When the task ends, onPostExecute renames the temporary file
 * and reports the new name to the listener.
 */
package com.tt.radio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder {
    private RecorderListener recorderListener;
    private Context context;
    private String TAG = getClass().getSimpleName();
    private ImageView iv;
    /**
     * Volatile because stopRecord writes it on the UI thread while the background loop reads it;
     * the task sets it back to false after the loop so a later startRecord can run.
     */
    private volatile boolean stopRecord = false;

    public AudioRecorder(Context context, RecorderListener recorderListener, ImageView iv) {
        this.context = context;
        this.recorderListener = recorderListener;
        this.iv = iv;
    }



    public void startRecord() {
        new DownloadFileAsync().execute("http://cdn.instream.audio:9070/stream");

    }

    /**
     * Returns true when the directory under external storage already exists or mkdirs creates it,
     * and false only when creation fails.
     */
    public static boolean createDirIfNotExists(String path) {
        boolean ret = true;
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("siskit_radio", " > createDirIfNotExists > CANNOT BE CREATED!");
                ret = false;
            }
        }
        return ret;
    }

    public void stopRecord() {
        stopRecord = true;
    }


    class DownloadFileAsync extends AsyncTask<String, Object, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                createDirIfNotExists("Moore");

                String name  = "temporal.mp3";

                InputStream input = new BufferedInputStream(conexion.getInputStream());
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Moore/" + name);

                byte data[] = new byte[3];

                long total = 0;

                // Progress values carry two slots: slot 0 the progress number and slot 1 the
                // ImageView. This first call fills only slot 1, so it triggers onStartRecord
                // alone.
                publishProgress(null, iv);
                // Record until the stream ends or stopRecord() is called
                while ((count = input.read(data)) != -1 && !stopRecord ) {
                    total += count;
                    // Sends the running total times 100; after 30 bytes the listener receives
                    // 3000.
                    publishProgress((int) total * 100, null);

                    output.write(data, 0, count);
                }
                stopRecord = false;
                output.flush();
                output.close();
                input.close();
                Log.d("siskit_record", TAG + " > saved!");
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            // Each slot is checked for null, so one call can fire either callback or both.
            if (progress[1] != null) {
                recorderListener.onStartRecord(iv);
            }

            if (progress[0] != null) {
                recorderListener.onProgressRecord((int) progress[0]);
            }


        }
        @Override
        protected void onPostExecute(String result) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH-mm-ss");
            String currentDatedTime = sdf.format(new Date());
            // The pattern joins time parts with hyphens and spaces, giving names like "Grab
            // dd-MM-yy HH-mm-ss.mp3".
            String name = "Grab " + currentDatedTime + ".mp3";

            File direct = Environment.getExternalStorageDirectory();

            if (direct.exists()){
                File from = new File(direct + "/Moore/", "temporal.mp3");
                File to = new File(direct + "/Moore/", name);

                if (from.exists()){
                    boolean done = from.renameTo(to);
                    // A failed rename shows a toast but does not stop the listener call below.
                    if (!done) {
                        Toast.makeText(context, "No se pudo renombrar el archivo", Toast.LENGTH_SHORT).show();
                    }

                }
            }
            // Runs after every task, including after a caught exception, and reports the
            // timestamped name even when no rename happened.
            recorderListener.onFinishRecord(iv, name);

        }
    }

    /**
     * Callbacks arrive on the UI thread through AsyncTask's progress and post-execute hooks.
     */
    public interface RecorderListener {
        void onProgressRecord(int progress);
        void onStartRecord(ImageView iv);
        void onFinishRecord(ImageView iv, String path);
    }

}
