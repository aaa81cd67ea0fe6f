/*
 * Stand-in for the AAC decoder library's MultiPlayer (the library is not served). A player is a
 * renderer: this one decodes and sounds nothing. It reads the real stream on its own thread,
 * hands on the stream's ICY headers and titles, and reports the buffer from the audio that has
 * arrived against the time elapsed at the stream's bitrate.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MultiPlayer {

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private final int decodeBufferCapacityMs;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    public void playAsync(String url) {
        Session session = new Session(url);
        sessions.add(session);
        new Thread(session, "MultiPlayer").start();
    }

    /** Stops whatever this player is playing. */
    public void stop() {
        for (Session session : sessions) {
            sessions.remove(session);
            session.stop();
        }
    }

    private class Session implements Runnable {
        private final String url;
        private volatile boolean stopped;
        private volatile InputStream input;

        Session(String url) {
            this.url = url;
        }

        void stop() {
            stopped = true;
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                input = connection.getInputStream();
                if (stopped) input.close();
                callback.playerStarted();
                int metaInterval = 0;
                int bitrate = 128;
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    String key = header.getKey();
                    if (key == null || !key.toLowerCase().startsWith("icy-")) continue;
                    String value = header.getValue().get(0);
                    if (key.equalsIgnoreCase("icy-metaint")) metaInterval = Integer.parseInt(value.trim());
                    else if (key.equalsIgnoreCase("icy-br")) bitrate = Integer.parseInt(value.trim());
                    callback.playerMetadata(key.toLowerCase(), value);
                }
                play(new DataInputStream(input), metaInterval, bitrate);
                callback.playerStopped(0);
            } catch (IOException | RuntimeException e) {
                if (stopped) callback.playerStopped(0);
                else callback.playerException(e);
            } finally {
                sessions.remove(this);
            }
        }

        private void play(DataInputStream in, int metaInterval, int bitrate) throws IOException {
            byte[] buffer = new byte[4096];
            long receivedBits = 0;
            long playedMs = 0;
            long lastTick = 0;
            boolean playing = false;
            boolean reported = false;
            long lastReport = 0;
            int untilMeta = metaInterval;
            while (!stopped) {
                int count = in.read(buffer, 0, metaInterval > 0 ? Math.min(buffer.length, untilMeta) : buffer.length);
                if (count < 0) return;
                receivedBits += count * 8L;
                long receivedMs = receivedBits / bitrate;
                long now = System.currentTimeMillis();
                if (playing) {
                    playedMs += now - lastTick;
                    if (playedMs >= receivedMs) {
                        playedMs = receivedMs;
                        playing = false;
                    }
                } else if (receivedMs - playedMs >= decodeBufferCapacityMs) {
                    playing = true;
                }
                lastTick = now;
                // Reported on a change of state, else at most twice a second
                if (playing != reported || now - lastReport >= 500) {
                    reported = playing;
                    lastReport = now;
                    int bufferedMs = (int) Math.min(receivedMs - playedMs, audioBufferCapacityMs);
                    callback.playerPCMFeedBuffer(playing, bufferedMs, audioBufferCapacityMs);
                }
                if (metaInterval > 0 && (untilMeta -= count) == 0) {
                    readMetadata(in);
                    untilMeta = metaInterval;
                }
            }
        }

        /** One ICY metadata block: a length byte in units of 16, then StreamTitle='...'; */
        private void readMetadata(DataInputStream in) throws IOException {
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            String text = new String(block, "UTF-8").trim();
            int start = text.indexOf("StreamTitle='");
            if (start < 0) return;
            start += "StreamTitle='".length();
            int end = text.indexOf("';", start);
            String title = end < 0 ? text.substring(start) : text.substring(start, end);
            if (!title.isEmpty() && !stopped) callback.playerMetadata("StreamTitle", title);
        }
    }
}
