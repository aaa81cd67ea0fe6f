/*
 * Builds a list of finished .mp3 recordings from the Moore folder of external storage, each with
 * its last-modified time as dd-MM-yy HH:mm. The adapter reports playback through isPlaying, and
 * every report of true broadcasts a stop and sets radioStopped. When the screen is destroyed, the
 * adapter is stopped. A play broadcast then restarts the radio only if the launching intent's
 * playing extra was true and this screen had stopped it.
 */
package com.tt.radio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.tt.radio.adapters.DroidGarAudioAdapter;
import com.tt.radio.dto.AudioFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Lists the finished recordings in Moore/. Playing one stops the radio; leaving the list starts it
 * again if it had been playing when the list opened.
 */
public class DroidGarListAudio extends BaseActivity implements DroidGarAudioAdapter.OnPlayListener {

    private DroidGarAudioAdapter adapter;
    /**
     * From the launching intent's playing extra; false when the extra is absent.
     */
    private boolean radioWasPlaying;
    /**
     * Set once this screen has sent a stop; it never goes back to false.
     */
    private boolean radioStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_audio);
        radioWasPlaying = getIntent().getBooleanExtra("playing", false);

        List<AudioFile> audioFiles = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory(), "Moore").listFiles();
        // listFiles gives null for a missing or unreadable folder, and the list then opens empty.
        if (files != null) {
            // Sorting File objects orders them by path name, so rows appear alphabetically, not by
            // date.
            Arrays.sort(files);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm");
            for (File file : files) {
                // temporal.mp3 is the recording still being written
                if (file.getName().endsWith(".mp3") && !file.getName().equals("temporal.mp3")) {
                    audioFiles.add(new AudioFile(file.getName(), sdf.format(new Date(file.lastModified())), file.getPath()));
                }
            }
        }
        adapter = new DroidGarAudioAdapter(this, audioFiles, this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
    }

    @Override
    public void isPlaying(boolean flag) {
        if (flag) {
            radioStopped = true;
            sendRadioAction("stop");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.stop();
        if (radioWasPlaying && radioStopped) {
            sendRadioAction("play");
        }
    }

    /**
     * MainActivity's stopRadioReceiver stops the radio on "stop" and plays it on any other action.
     */
    private void sendRadioAction(String action) {
        Intent intent = new Intent("com.siskit.STOP");
        intent.putExtra("action", action);
        sendBroadcast(intent);
    }
}
