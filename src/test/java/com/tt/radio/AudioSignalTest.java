/*
 * Tests AudioSignal with no activity: each test gets a fresh service with StandIn started, cleared
 * afterwards. The cover test expects the pair Artist and Song to yield a cover, the album title
 * and one MODE_ALBUM_UPDATED broadcast, and an unknown track to clear the cover. The title test
 * feeds StreamTitle metadata straight into the player callback and checks the split. The repeat
 * test checks that only a changed title is broadcast.
 */
package com.tt.radio;

import static com.tt.radio.AppCase.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** The rules AudioSignal's titles and cover rest on, on the service alone. */
@RunWith(RobolectricTestRunner.class)
public class AudioSignalTest {

    private AudioSignal radio;

    @Before
    public void createService() throws Exception {
        StandIn.start();
        radio = Robolectric.buildService(AudioSignal.class).create().get();
    }

    @After
    public void stopService() {
        radio.clearServiceData();
    }

    @Test
    public void coverLookupFindsKnownTracksOnly() throws Exception {
        radio.setArtist("Artist");
        radio.setTrack("Song");
        radio.updateAlbum();
        until("the cover", () -> radio.getAlbumCover() != null);
        assertEquals("Live at Northwind", LastFMCover.album);
        assertEquals(1, sent(AudioSignal.MODE_ALBUM_UPDATED));

        radio.setTrack("Unknown");
        radio.updateAlbum();
        // The cover going back to null shows that a failed lookup clears the earlier cover.
        until("the lookup", () -> radio.getAlbumCover() == null);
    }

    private long sent(String action) {
        // Counts every broadcast with that action the application has sent since the service was
        // created.
        return shadowOf(radio.getApplication()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void titlesSplitIntoArtistAndTrack() {
        assertTitle("Artist - Song (Live)", "Artist", "Song");
        assertTitle("Band: Track [Remix]", "Band", "Track");
        // A title with no separator fills both artist and track with itself.
        assertTitle("News", "News", "News");
        assertTitle("Duo - Tune (Live) [Edit]", "Duo", "Tune");
        // Expects artist -Intro and track Intro: Theme, pinning how a title that starts with a
        // dash is split.
        assertTitle("-Intro: Theme", "-Intro", "Intro: Theme");
    }

    private void assertTitle(String title, String artist, String track) {
        radio.multiPlayerCallback.playerMetadata("StreamTitle", title);
        StartApp.idle();
        assertEquals(artist, radio.getArtist());
        assertEquals(track, radio.getTrack());
    }

    @Test
    public void aRepeatedTitleIsAnnouncedOnce() {
        radio.updateMetadataTitle("Solo", "Song");
        // The second, identical update must not add a broadcast.
        radio.updateMetadataTitle("Solo", "Song");
        assertEquals(1, sent(AudioSignal.MODE_METADATA_UPDATED));
        radio.updateMetadataTitle("Solo", "Other");
        assertEquals(2, sent(AudioSignal.MODE_METADATA_UPDATED));
    }
}
