/*
 * Fetches a track's info as JSON from Last.fm, takes the album's last non-empty image address, and
 * downloads and decodes that image into a Bitmap. read performs both downloads, buffering each
 * whole response in memory. album is shared by all callers and is written only after the image
 * bytes arrive, so a lookup that finds no cover leaves the previous title in place.
 */
package com.tt.radio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks a track up in Last.fm's web API (track.getInfo) for its album and cover.
 */
public class LastFMCover {

    /** Title of the album found by the last successful lookup. */
    public static String album = "";

    /**
     * Returns the album's largest cover image, or null when the track, its album or a cover is
     * not found.
     */
    public static Bitmap getCoverImageFromTrack(String apiKey, String artist, String track) throws IOException, JSONException {
        // Each parameter is form-encoded as UTF-8, so a space becomes + and an ampersand becomes
        // %26.
        String url = "http://ws.audioscrobbler.com/2.0/?method=track.getinfo&format=json"
                + "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                + "&artist=" + URLEncoder.encode(artist, "UTF-8")
                + "&track=" + URLEncoder.encode(track, "UTF-8");
        JSONObject info = new JSONObject(new String(read(url), "UTF-8")).optJSONObject("track");
        // A missing or non-object track or album yields null here, ending the lookup without an
        // exception.
        JSONObject albumInfo = info == null ? null : info.optJSONObject("album");
        if (albumInfo == null) {
            return null;
        }
        // Images come from the smallest to the largest size
        String imageUrl = "";
        JSONArray images = albumInfo.optJSONArray("image");
        // Keeps the last non-empty #text; with small, medium and large all set, large wins, and an
        // entry with empty text is skipped.
        for (int i = 0; images != null && i < images.length(); i++) {
            String candidate = images.getJSONObject(i).optString("#text");
            if (!candidate.equals("")) {
                imageUrl = candidate;
            }
        }
        if (imageUrl.equals("")) {
            return null;
        }
        byte[] image = read(imageUrl);
        album = albumInfo.optString("title");
        // decodeByteArray returns null for bytes that are not an image, so a null result can also
        // mean the downloaded data was undecodable.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    private static byte[] read(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Runs on success and on a read failure alike, so the connection stream is closed
            // either way.
            in.close();
        }
    }
}
