/*
 * Backs a list of recorded audio files, drawing one row per file with its name and time plus
 * delete, share and play buttons. Each button acts on the AudioFile captured for that row: play
 * and share pass the file to other apps through intents, and delete removes it from disk and from
 * the list. The owner is told through OnPlayListener when playback is handed off, and calls stop
 * to release any MediaPlayer the adapter holds.
 */
package com.tt.radio.adapters;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.radio.R;
import com.tt.radio.dto.AudioFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DroidGarAudioAdapter extends ArrayAdapter<AudioFile> {

    private String TAG = this.getClass().getSimpleName();


    private List<AudioFile> audioFiles;
    private Context context;
    private OnPlayListener onPlayListener;
    private MediaPlayer mPlayer;


    public DroidGarAudioAdapter(Context context, List<AudioFile> audioFiles, OnPlayListener onPlayListener) {
        // simple_list_item_1 is only nominal because getView inflates its own row layout; the list
        // given to super is the same one kept in audioFiles, so remove() in delete shrinks what
        // getCount reports.
        super(context, android.R.layout.simple_list_item_1, audioFiles);
        this.context = context;
        this.audioFiles = audioFiles;
        this.onPlayListener = onPlayListener;
    }

    /**
     * The field is cleared after release, so a second call finds null and does nothing.
     */
    public void stop(){
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }


    @Override
    public int getCount() {
        return audioFiles.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_droidgar_audio_file, parent, false);

        // Declared final so the click listeners below keep the AudioFile of this exact row instead
        // of reading by position later, after deletes may have shifted the indexes.
        final AudioFile audioFile = audioFiles.get(position);

        TextView name = (TextView) rowView.findViewById(R.id.name);
        name.setText(audioFile.getName());

        TextView time = (TextView) rowView.findViewById(R.id.time);
        time.setText(audioFile.getTime());

        View action_delete = rowView.findViewById(R.id.action_delete);
        action_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(audioFile);
            }
        });

        View action_share = rowView.findViewById(R.id.action_share);
        action_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(audioFile.getPath());
            }
        });

        View action_play = rowView.findViewById(R.id.action_play);
        action_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    play(audioFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return rowView;
    }


    private void play(AudioFile audioFile) throws IOException {


        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(audioFile.getPath());
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        context.startActivity(intent);

        onPlayListener.isPlaying(true);
    }


    private void share(String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The chooser lets the user pick the target app each time; the file is passed as a file
        // URI in EXTRA_STREAM.
        context.startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
    }

    private void delete(AudioFile audioFile) {
        File file = new File(audioFile.getPath());
        // The row is removed and the list redrawn only when the file is really gone; on failure
        // the entry stays so the user can try again.
        boolean result = file.delete();
        if (result) {
            Toast.makeText(context, "Audio borrado!", Toast.LENGTH_SHORT).show();
            remove(audioFile);
            notifyDataSetChanged();
        } else {
            Toast.makeText(context, "No se pudo borrar, reintente.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Implemented by the owner of the adapter; isPlaying(true) is the only call this adapter makes
     * on it.
     */
    public interface OnPlayListener {
        void isPlaying(boolean flag);
    }

}
