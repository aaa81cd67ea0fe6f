/*
 * Exercises the message dialog opened from btn_message: name and text fields, a camera or gallery
 * image, a held voice note, and sending. Each posted form lands in StandIn.uploads as a map of
 * field names to bytes. open fills the fields and keeps the dialog for text and send. send resets
 * toasts, clicks send and waits for the toast that reports the outcome. MediaScanner answers the
 * media provider's call with a file Uri. voiceNote plays the microphone by writing the note file
 * and its duration while the control is held. Each test checks either the uploaded fields or that
 * nothing was uploaded.
 */
package com.tt.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import standin.StandIn;

public class MessageTest extends AppCase {

    private Dialog dialog;

    private Dialog open(String name, String message) {
        main().findViewById(R.id.btn_message).performClick();
        // The dialog is taken as the latest shown, so open must run before text or send.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dg_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dg_message)).setText(message);
        return dialog;
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Sends and waits for the toast that ends the sending. */
    private String send() throws Exception {
        // Clearing toasts first keeps a toast from an earlier step from ending the wait at once.
        ShadowToast.reset();
        dialog.findViewById(R.id.dg_send).performClick();
        until("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void later(long ms) {
        // Advances the looper's clock by ms and runs the tasks that fall due, whereas StartApp.run
        // waits in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The device's media provider, as far as a camera intent for an older app asks it: a scanned file keeps its Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining provider operations do nothing, returning null or zero.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sendsNameMessageAndCameraPhoto() throws Exception {
        // MediaScanner must be registered under the media store authority before the camera is
        // opened.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        open("Ana", "Hola radio");
        dialog.findViewById(R.id.action_capture_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the file named in EXTRA_OUTPUT, as a camera would, before the
        // result arrives.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), jpeg);
        // RESULT_OK with null data, so the dialog must take the picture from the output file and
        // show its name.
        shadowOf(main()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(photo.getName(), text(R.id.tv_added_img));

        assertEquals(context.getString(R.string.message_sent), send());
        Map<String, byte[]> received = StandIn.uploads.get(StandIn.uploads.size() - 1);
        // The form must carry id_radio 12, the name, the message and the photo bytes unchanged.
        assertEquals("12", new String(received.get("id_radio")));
        assertEquals("Ana", new String(received.get("nombre")));
        assertEquals("Hola radio", new String(received.get("mensaje")));
        assertArrayEquals(jpeg, received.get("imagen"));
        // A successful send closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aGalleryPickWithOtherExtrasIsAttached() {
        open("Ana", "");
        dialog.findViewById(R.id.action_add_image).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main()).getNextStartedActivityForResult();
        Uri picked = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "foto.jpg"));
        // The origen extra must not stop the attachment; only the file name from the data Uri is
        // shown.
        shadowOf(main()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked).putExtra("origen", "galeria"));
        assertEquals("foto.jpg", text(R.id.tv_added_img));
    }

    /** Holds the voice-note control for the given time, the run playing the microphone's part. */
    private void voiceNote(long heldMs, byte[] sound) throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 7 shows the music muted to 0 while recording and restored to 7 afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        View hold = dialog.findViewById(R.id.action_add_audio);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The note file and its duration are put in place 300 ms into the hold, then the rest of
        // heldMs passes; for 2000 that is 300 plus 1700.
        later(300);
        // Named from today's date as dd-MM-yyyy under temp in external storage.
        File note = new File(Environment.getExternalStorageDirectory(), "temp/" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".mp3");
        Files.write(note.toPath(), sound);
        ShadowMediaMetadataRetriever.addMetadata(note.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(heldMs));
        later(heldMs - 300);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // A further second lets the release handling finish before the volume is checked.
        later(1000);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sendsAVoiceNote() throws Exception {
        open("Luis", "");
        byte[] sound = {9, 8, 7, 6};
        voiceNote(2000, sound);
        assertTrue(text(R.id.tv_added_audio).endsWith(".mp3"));
        assertEquals(context.getString(R.string.message_sent), send());
        assertArrayEquals(sound, StandIn.uploads.get(StandIn.uploads.size() - 1).get("audio"));
    }

    @Test
    public void aShortVoiceNoteIsLeftOutAndTheTextStillGoes() throws Exception {
        int before = StandIn.uploads.size();
        open("Luis", "");
        voiceNote(1000, new byte[]{1});
        // A 1000 ms note is refused with the audio_min_lenght toast, and no note is attached.
        assertEquals(context.getString(R.string.audio_min_lenght), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.tv_added_audio));
        // With neither text nor note, the send is refused with check_archive_message and nothing
        // is uploaded.
        assertEquals(context.getString(R.string.check_archive_message), send());
        assertEquals(before, StandIn.uploads.size());
        ((EditText) dialog.findViewById(R.id.dg_message)).setText("Saludos");
        assertEquals(context.getString(R.string.message_sent), send());
        // The text-only send that follows carries no audio field.
        assertFalse(StandIn.uploads.get(StandIn.uploads.size() - 1).containsKey("audio"));
    }

    @Test
    public void missingNameOrContentSendsNothing() throws Exception {
        int before = StandIn.uploads.size();
        open("", "Hola");
        // An empty name is refused with check_name even though a message is present.
        assertEquals(context.getString(R.string.check_name), send());
        open("Ana", "");
        assertEquals(context.getString(R.string.check_archive_message), send());
        assertEquals(before, StandIn.uploads.size());
        dialog.findViewById(R.id.dg_dismiss).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unreachableServerGivesTheNetworkError() throws Exception {
        // With StandIn stopped, the send must end in the net_error toast.
        StandIn.stop();
        open("Ana", "Hola");
        assertEquals(context.getString(R.string.net_error), send());
    }
}
