package com.tt.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import standin.StandIn;

public class RecordingTest extends AppCase {

    private final File moore = new File(Environment.getExternalStorageDirectory(), "Moore");

    @Test
    public void recordingSavesTheStreamAndItsDialogKeepsOrDeletesIt() throws Exception {
        File first = record();
        byte[] stream = StandIn.streamBytes();
        byte[] saved = Files.readAllBytes(first.toPath());
        assertTrue(saved.length > StandIn.BYTES_PER_SECOND);
        for (int i = 0; i < saved.length; i++) {
            assertEquals("byte " + i, stream[i % stream.length], saved[i]);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertEquals(context.getString(R.string.audio_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(first.exists());

        Thread.sleep(1000);
        File second = record();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.idle();
        assertEquals(context.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(second.exists());
        assertTrue(first.exists());
    }

    /** Taps record, lets the stream be saved for a while, taps again and returns the saved file. */
    private File record() throws Exception {
        ImageView button = (ImageView) main().findViewById(R.id.action_record);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        until("recording", () -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.rec_on);
        until("the red counter", () -> app.text(R.id.radioCounter).startsWith("\u25cf"));
        StartApp.run(1500);
        button.performClick();
        until("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        String name = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(name, name.matches("Grab \\d\\d-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp3"));
        assertEquals(R.drawable.rec, shadowOf(button.getDrawable()).getCreatedFromResId());
        return new File(moore, name);
    }

    private ActivityController<DroidGarListAudio> openList(File... recordings) throws Exception {
        moore.mkdirs();
        for (File recording : recordings) {
            Files.write(recording.toPath(), new byte[]{1, 2, 3});
        }
        main().findViewById(R.id.action_list_records).performClick();
        return Robolectric.buildActivity(DroidGarListAudio.class, nextStartedActivity()).setup();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String stopActions() {
        return shadowOf(context).getBroadcastIntents().stream().filter(i -> "com.siskit.STOP".equals(i.getAction()))
                .map(i -> i.getStringExtra("action")).collect(Collectors.joining(","));
    }

    @Test
    public void listPlaysSharesAndDeletesAndTheRadioComesBack() throws Exception {
        untilPlaying();
        File first = new File(moore, "Grab 01-01-26 10-00-00.mp3");
        File second = new File(moore, "Grab 02-01-26 10-00-00.mp3");
        File stuck = new File(moore, "Grab 03-01-26 10-00-00.mp3");
        // A folder with something in it stands for a recording that cannot be deleted
        assertTrue(new File(stuck, "inside").mkdirs());
        ActivityController<DroidGarListAudio> screen = openList(first, second, new File(moore, "temporal.mp3"));
        ListView list = (ListView) screen.get().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals(first.getName(), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        row.findViewById(R.id.action_play).performClick();
        Intent viewer = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/*", viewer.getType());
        assertEquals(Uri.fromFile(first), viewer.getData());
        until("the radio to stop", () -> app.shown(R.id.BtnPlay) && !radio().isPlaying());

        row(list, 1).findViewById(R.id.action_share).performClick();
        Intent shared = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(second), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        row(list, 1).findViewById(R.id.action_delete).performClick();
        assertFalse(second.exists());
        assertEquals(2, list.getAdapter().getCount());
        row(list, 1).findViewById(R.id.action_delete).performClick();
        assertEquals("No se pudo borrar, reintente.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        screen.pause().stop().destroy();
        untilPlaying();
        assertEquals("stop,play", stopActions());
    }

    @Test
    public void radioStoppedBeforeTheListStaysStopped() throws Exception {
        main().findViewById(R.id.BtnStop).performClick();
        ActivityController<DroidGarListAudio> screen = openList(new File(moore, "Grab 01-01-26 10-00-00.mp3"));
        assertFalse(screen.getIntent().getBooleanExtra("playing", true));
        ListView list = (ListView) screen.get().findViewById(R.id.list);
        row(list, 0).findViewById(R.id.action_play).performClick();
        screen.pause().stop().destroy();
        StartApp.idle();
        assertEquals("stop", stopActions());
    }
}
