/*
 * Runs a single internet radio stream as a bound and started Android service with two playback
 * back ends: MultiPlayer, which reports through multiPlayerCallback, and MediaPlayer, whose
 * listeners are this class itself. getCurrentStationType picks which back end play, prepare, stop
 * and isPlaying use. The flags isPrepared, isPreparingStarted and isRadioPlaying, together with
 * timeCounter, hold the playback state. They are shared by the public methods, the player
 * callbacks, the notification button receiver and a one-second timer thread. Each state change
 * stores a status string through setStatus and broadcasts one of the MODE_ actions; stream titles
 * are split into artist and track for an ongoing notification whose buttons broadcast back to
 * broadcastReceiver.
 */
package com.tt.radio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class receives MediaPlayer's completion, error, prepared and info events itself; onCreate
 * registers it for all four on mediaPlayer.
 */
public class AudioSignal extends Service
        implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener {

    /**
     * Public and static but filled from string resources in onCreate, so they stay null until an
     * instance of the service has been created.
     */
    public static String STATUS_PLAYING;
    public static String STATUS_STOPPED;

    /**
     * Broadcast actions taken from modeActivity; every playback state change sends one of them as
     * a bare Intent with no extras.
     */
    public static final String MODE_CREATED = modeActivity.m_created;
    public static final String MODE_TWO = modeActivity.m_two;
    public static final String MODE_PREPARING = modeActivity.m_preparing;
    public static final String MODE_PREPARED = modeActivity.m_prepared;
    public static final String MODE_STARTED = modeActivity.m_started;
    public static final String MODE_PLAYING = modeActivity.m_playing;
    public static final String MODE_STOPPED = modeActivity.m_stopped;
    public static final String MODE_COMPLETED = modeActivity.m_completed;
    public static final String MODE_ERROR = modeActivity.m_error;
    public static final String MODE_BUFFERING_START = modeActivity.m_buffering_start;
    public static final String MODE_BUFFERING_END = modeActivity.m_buffering_end;
    public static final String MODE_METADATA_UPDATED = modeActivity.m_metadata_updated;
    public static final String MODE_ALBUM_UPDATED = modeActivity.m_album_updated;
    public static final String MODE_FOURTEEN = modeActivity.m_fourteen;

    /**
     * Stream type tags compared with getCurrentStationType; nativeplayer holds the string that
     * getCurrentStationType tests.
     */
    public static final String SIGNAL_MP3 = "mp3";
    private static final String SIGNAL_AAC = "aac";
    private static final String nativeplayer = "false";

    // Notification id
    private static final int NOTIFY_ME_ID = 277777;

    // Broadcast intent
    public static final String BROADCAST_START_RECORD = "rec";
    public static final String BROADCAST_STOP_RECORD = "stop_rec";
    public static final String BROADCAST_PLAYBACK_PLAY = "pause";
    public static final String BROADCAST_PLAYBACK_STOP = "stop";
    public static final String BROADCAST_EXIT = "exit";

    /**
     * Handles taps on the notification buttons: showNotification points them at broadcasts with
     * these action strings, and onCreate registers this receiver for the stop, play and exit
     * actions.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        private boolean record;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BROADCAST_PLAYBACK_STOP:
                    // Acts if there is any stream activity: playing, still preparing, or a session
                    // whose timeCounter is 0 or more; when idle the tap does nothing.
                    if (isRadioPlaying || isPreparingStarted || timeCounter >= 0) {
                        stop();
                        MainActivity.stopchangeicon();
                        cambiostop();

                    }
                    break;
                case BROADCAST_PLAYBACK_PLAY:
                    if (!isRadioPlaying && !isPreparingStarted && timeCounter < 0) {
                        isRadioPlaying = true;
                        // isRadioPlaying is set before playAsync so a second tap before the first
                        // buffer callback does not start another stream; while a stream is
                        // preparing or buffering, isPreparingStarted or timeCounter keeps it out.
                        // This path skips prepare(), so it neither checks connectivity nor
                        // rebuilds the notification.
                        multiPlayer.playAsync(StationURL());
                    }
                    break;
                case BROADCAST_EXIT:
                    // Playback is stopped and the ongoing notification cancelled before the
                    // process is killed, because killProcess ends the process at once and
                    // onDestroy does not get to run.
                    stop();
                    exitNotification();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case BROADCAST_START_RECORD: {
                    startRecord();
                    break;
                }
                case BROADCAST_STOP_RECORD: {
                    stopRecord();
                    break;
                }
            }
        }
    };

    // Folder creation is not implemented; always reports failure.
    public static boolean createDirIfNotExists(String directoryName) {
        boolean ret = false;
        return ret;
    }

    private void startRecord() {
        createDirIfNotExists("Northwind");
    }

    private void stopRecord() {
    }

    /**
     * Puts the notification back to its idle look, with the app icon and the app name string, and
     * reposts it under NOTIFY_ME_ID so it replaces the shown one. Does nothing before
     * showNotification has built it or after exitNotification has cleared the builder and manager.
     */
    public void cambiostop(){
            if ((notifyBuilder != null) && (notifyMgr != null)) {
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                remoteViews.setImageViewBitmap(R.id.status_icon, largeIcon);
                remoteViews.setTextViewText(R.id.textView1, getResources().getString(R.string.STRING_NAME));
                notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
            }

    }

    /**
     * Prefix for the log lines written on errors and on play.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Status texts loaded from resources in onCreate; STATUS_NETWORK replaces any status while the
     * device is offline.
     */
    private String STATUS_BUFFERING;
    private String STATUS_NETWORK;
    private String STATUS_ERROR;

    private NotificationCompat.Builder notifyBuilder;

    SharedPreferences prefs;

    final Context context = this;

    /**
     * Metadata of the current track; resetMetadata empties all of these, and clearAlbum empties
     * album and albumCover.
     */
    private String album = "";
    private String artist = "";
    private String track = "";
    /**
     * befCantor and befRola hold the artist and track last announced by updateMetadataTitle, which
     * compares new metadata against them.
     */
    private String befCantor = "";
    private String befRola = "";

    /**
     * playtimeTimer drives the one-second task from startCounting; playingTime is the formatted
     * elapsed time that task writes, and status is what setStatus last stored.
     */
    private Timer playtimeTimer;
    private String status;
    private String playingTime;

    /**
     * isPreparingStarted is true from prepare until the first buffer report or onPrepared.
     * isPrepared turns true on a playing buffer report or onPrepared. isRadioPlaying is true while
     * audio plays and gates the play-time clock.
     */
    private boolean isPrepared = false;
    private boolean isPreparingStarted = false;
    private boolean isRadioPlaying = false;

    private MediaPlayer mediaPlayer;
    private MultiPlayer multiPlayer;

    private Bitmap albumCover = null;

    /**
     * Seconds played in the current session, or -1 when no session runs. playerStarted and
     * onPrepared set it to 0, the timer raises it, and the receiver treats any value of 0 or more
     * as an active stream.
     */
    private int timeCounter = -1;

    /**
     * Created while the service is constructed, so it posts to the main thread; the player
     * callbacks use it to run their state changes there.
     */
    private final Handler handler = new Handler();
    private final IBinder binder = new RadioBinder();
    private NotificationManager notifyMgr = null;

    /**
     * Static, so the layout built by showNotification is edited in place by cambiostop, the
     * metadata callback and the cover task before each repost.
     */
    public static RemoteViews remoteViews;

    /**
     * getService is package-private, so only classes in com.tt.radio can reach the service
     * instance through the binder returned by onBind.
     */
    public class RadioBinder extends Binder {
        AudioSignal getService() {
            return AudioSignal.this;
        }
    }

    /**
     * Receives MultiPlayer events for the AAC path. Stop, exception and metadata work is posted to
     * handler, while start and buffer reports change the flags directly on the thread that calls
     * them.
     */
    public final PlayerCallback multiPlayerCallback = new PlayerCallback() {

        @Override
        public void playerStarted() {
            // A non-negative counter marks the stream as started, which makes the play button
            // ignore further taps and the stop button act.
            timeCounter = 0;
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
            float bufferPercent = bufSizeMs * 100 / bufCapacityMs;

            // Each buffer report ends preparing, and the buffered amount decides between playing
            // and buffering. With isPlaying true, bufSizeMs 300 gives buffering and bufSizeMs 800
            // gives playing; MODE_PLAYING is sent again on every such report.
            if (isPlaying) {
                isPrepared = true;
                isPreparingStarted = false;

                if (bufSizeMs < 500) {
                    isRadioPlaying = false;
                    setStatus(STATUS_BUFFERING);
                    sendBroadcast(new Intent(MODE_BUFFERING_START));
                } else {
                    isRadioPlaying = true;
                    setStatus(STATUS_PLAYING);
                    sendBroadcast(new Intent(MODE_PLAYING));
                }
            } else {
                isRadioPlaying = false;
                setStatus(STATUS_BUFFERING);
                sendBroadcast(new Intent(MODE_BUFFERING_START));
            }
        }

        @Override
        public void playerStopped(int perf) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Resets the session so the play button works again and getPlayingTime returns
                    // an empty string; setStatus with an empty string still stores STATUS_NETWORK
                    // when offline.
                    timeCounter = -1;
                    playingTime = "";
                    isRadioPlaying = false;
                    isPreparingStarted = false;
                    setStatus("");
                    sendBroadcast(new Intent(MODE_STOPPED));
                }
            });
        }

        @Override
        public void playerException(final Throwable t) {
            handler.post(new Runnable() {
                public void run() {
                    // Same reset as playerStopped, but the status becomes STATUS_ERROR and
                    // MODE_ERROR is broadcast.
                    isRadioPlaying = false;
                    isPreparingStarted = false;
                    playingTime = "";
                    timeCounter = -1;
                    Log.e("siskit_radio", TAG + " > playerException > STATUS_ERROR");
                    setStatus(STATUS_ERROR);
                    sendBroadcast(new Intent(MODE_ERROR));
                }
            });
        }

        @Override
        public void playerMetadata(final String key, final String value) {
            // Only these three keys are parsed; other metadata is ignored. A value without a
            // hyphen or colon ends up whole in both artist and track.
            if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)) {
                final String meta_artist = getArtistFromAAC(value);
                final String meta_track = getTrackFromAAC(value);
                // The fields are written on the calling thread before the post.
                // updateMetadataTitle receives the captured copies, while the posted notification
                // text reads the fields when it runs.
                artist = getArtistFromAAC(value);
                track = getTrackFromAAC(value);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped before showNotification or after exitNotification. The text goes
                        // into the custom layout and into the content text, and setWhen(0) sets
                        // the notification time to zero.
                        if ((notifyBuilder != null) && (notifyMgr != null)) {
                            remoteViews.setTextViewText(R.id.textView1, artist + " - " + track);
                            remoteViews.setImageViewBitmap(R.id.status_icon, albumCover != null ? albumCover
                                    : BitmapFactory.decodeResource(getResources(), R.drawable.icon));
                            notifyBuilder.setContentText(artist + " - " + track).setWhen(0);
                            notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
                        }
                        updateMetadataTitle(meta_artist, meta_track);
                    }
                });
            }
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {

        }
    };

    @Override
    public void onCreate() {

        // These must be set before anything calls setStatus, since the callbacks and player
        // methods pass them in.
        STATUS_BUFFERING = getResources().getString(R.string.st_buffering);
        STATUS_PLAYING = getResources().getString(R.string.st_playing);
        STATUS_STOPPED = getResources().getString(R.string.st_stopped);
        STATUS_ERROR = getResources().getString(R.string.st_error);
        STATUS_NETWORK = getResources().getString(R.string.st_noconnection);

        // Registration here is paired with unregisterReceiver in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_PLAYBACK_STOP);
        intentFilter.addAction(BROADCAST_PLAYBACK_PLAY);
        intentFilter.addAction(BROADCAST_EXIT);
        registerReceiver(broadcastReceiver, intentFilter);

        // If either constructor throws, including an UnsatisfiedLinkError, the error is only
        // printed and the player fields not yet assigned stay null.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);

            multiPlayer = new MultiPlayer(multiPlayerCallback, 2500, 700);

        } catch (UnsatisfiedLinkError | Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(MODE_CREATED));

        notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The timer runs for the whole life of the service and counts only while isRadioPlaying is
        // true; clearServiceData cancels it.
        startCounting();

        // Let URL handle icy:// stream addresses
        try {
            // URL accepts a stream handler factory only once per process and throws an Error on a
            // second call, so a service created again in the same process catches it. Returning
            // null for other protocols keeps the built-in handlers.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "icy".equals(protocol) ? new IcyURLStreamHandler() : null;
                }
            });
        } catch (Throwable t) {

        }
    }

    @Override
    public void onDestroy() {
        // stop() inside clearServiceData may call mediaPlayer, so release has to come after it; a
        // released player cannot be used again.
        super.onDestroy();

        clearServiceData();
        unregisterReceiver(broadcastReceiver);
        mediaPlayer.release();

        // Runs only when prefs has been assigned, and then marks first_time as true.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_time", true);
            editor.apply();


        }
    }

    /**
     * Tears down a session: it stops playback, empties metadata, removes the notification and
     * cancels the play-time timer, which stays stopped until startCounting is called again.
     */
    public void clearServiceData() {
        timeCounter = -1;
        stop();
        resetMetadata();

        isPrepared = false;
        exitNotification();
        stopPlayTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only reports the current state through status and a broadcast; a start command never
        // begins playback. START_NOT_STICKY means the system does not recreate the service after
        // killing it.
        if (isPlaying()) {
            setStatus(STATUS_PLAYING);
        } else {
            if (isPreparingStarted()) {
                setStatus(STATUS_BUFFERING);
                sendBroadcast(new Intent(MODE_PREPARING));
            } else {
                setStatus("");
                sendBroadcast(new Intent(MODE_STARTED));
            }
        }

        // Asks mediaPlayer directly rather than isPlaying(), so this broadcast reflects only the
        // MediaPlayer back end.
        if (mediaPlayer.isPlaying()) {
            sendBroadcast(new Intent(MODE_PLAYING));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        sendBroadcast(new Intent(MODE_PREPARED));

        // isPrepared is set before play() so that play takes its start branch instead of calling
        // prepare again; a timeCounter of 0 starts the session the timer counts.
        isPrepared = true;
        isPreparingStarted = false;
        timeCounter = 0;

        setStatus("");
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        isRadioPlaying = false;
        timeCounter = -1;

        // stop then reset puts the player back into its idle state, where setDataSource in prepare
        // is allowed again.
        mediaPlayer.stop();
        mediaPlayer.reset();

        resetMetadata();

        isPrepared = false;

        setStatus(STATUS_STOPPED);
        sendBroadcast(new Intent(MODE_COMPLETED));
    }

    /**
     * Starts loading the stream asynchronously and rebuilds the notification; results arrive later
     * through multiPlayerCallback or onPrepared. If the MediaPlayer calls throw, for example
     * because the player is not idle, stop() resets the state.
     */
    public void prepare() {
        isPreparingStarted = true;
        setStatus(STATUS_BUFFERING);
        sendBroadcast(new Intent(MODE_PREPARING));

        showNotification();

        try {
            if (getCurrentStationType().equals(SIGNAL_AAC)) {
                multiPlayer.playAsync(StationURL());

            } else {
                mediaPlayer.setDataSource(StationURL());
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();

            stop();
        }
    }

    /**
     * The AAC path has no player query, so it relies on the flag kept by the buffer reports and
     * the play button; the MediaPlayer path asks the player.
     */
    public boolean isPlaying() {
        boolean isAudio = getCurrentStationType().equals(SIGNAL_AAC);

        if (isAudio) {
            return isRadioPlaying;
        } else {
            return mediaPlayer.isPlaying();
        }
    }

    public boolean isPreparingStarted() {
        return isPreparingStarted;
    }

    /**
     * Offline, neither player is touched and MODE_STOPPED is sent. For AAC every call goes through
     * prepare(), which rebuilds the notification.
     */
    public void play() {
        if (isConnected() == true) {
            // AAC
            if (getCurrentStationType().equals(SIGNAL_AAC)) {
                prepare();
            }
            // MediaPlayer
            else if (isPrepared) {
                isRadioPlaying = true;
                mediaPlayer.start();

                Log.i("siskit_radio", TAG + " > play > STATUS_PLAYING");
                setStatus(STATUS_PLAYING);
                sendBroadcast(new Intent(MODE_PLAYING));
            } else {
                prepare();
            }
        } else {


            // Offline, only MODE_STOPPED is sent; flags and status are left as they were.
            sendBroadcast(new Intent(MODE_STOPPED));

        }

    }

    public void stop() {

        // Clearing the counter and flags first lets the receiver's play button accept a new tap
        // right away.
        timeCounter = -1;

        resetMetadata();

        isPrepared = false;
        isPreparingStarted = false;
        System.out.println("RadioStation: stop-audio");
        // On the AAC path the status and the MODE_STOPPED broadcast come later from playerStopped,
        // and multiPlayer.stop() is called while buffering as well as while playing. On the
        // MediaPlayer path everything happens here at once.
        if (getCurrentStationType().equals(SIGNAL_AAC)) {
            isRadioPlaying = false;
            multiPlayer.stop();
        } else {
            mediaPlayer.stop();
            mediaPlayer.reset();
            isRadioPlaying = false;
            setStatus("");
            sendBroadcast(new Intent(MODE_STOPPED));
        }

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Buffering start and end toggle isRadioPlaying, so the play clock stops while buffering.
        // The end of buffering is announced as MODE_BUFFERING_END here, while the AAC path sends
        // MODE_PLAYING.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            isRadioPlaying = false;
            setStatus(STATUS_BUFFERING);
            sendBroadcast(new Intent(MODE_BUFFERING_START));
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {

            isRadioPlaying = true;
            setStatus(STATUS_PLAYING);
            sendBroadcast(new Intent(MODE_BUFFERING_END));
        }

        // Returning false leaves the info event unhandled; the flag, status and broadcast above
        // are its only effect.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isRadioPlaying = false;
        timeCounter = -1;
        stop();
        // Only the logged text depends on the error kind; all three cases and any other code lead
        // to the same status and broadcast.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        setStatus(STATUS_ERROR);
        sendBroadcast(new Intent(MODE_ERROR));
        // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
        // which replaces STATUS_ERROR with STATUS_STOPPED and broadcasts MODE_COMPLETED after
        // MODE_ERROR.
        return false;
    }


    /**
     * Fixed station name and stream address; prepare and the notification play button pass
     * StationURL to the players.
     */
    public String StationName() {
        return "Northwind";
    }

    public String StationURL() {
        return "http://stream.example:9070/stream";
    }

    /**
     * nativeplayer is the constant "false", so this returns SIGNAL_AAC and every type check
     * selects the MultiPlayer path.
     */
    public String getCurrentStationType() {
        if (nativeplayer.equals("false")) {
            return SIGNAL_AAC;
        } else {
            return SIGNAL_MP3;
        }
    }


    public Bitmap getAlbumCover() {
        return this.albumCover;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getTrack() {
        return this.track;
    }

    /**
     * Empty whenever no session runs; otherwise it is the last text the timer wrote.
     */
    public String getPlayingTime() {
        if (timeCounter < 0) {
            playingTime = "";
        }
        return this.playingTime;
    }

    public void setAlbum(String alb) {
        this.album = alb;
    }

    public void setArtist(String art) {
        this.artist = art;
    }

    public void setTrack(String trk) {
        this.track = trk;
    }

    /**
     * Re-checks connectivity on every read, so an offline device reports STATUS_NETWORK even if
     * the stored status was set while online; the stored value is overwritten in that case.
     */
    public String getStatus() {
        if (isConnected() == false) {
            status = STATUS_NETWORK;
        }


        return status;
    }

    /**
     * Offline, the given status is discarded and STATUS_NETWORK is stored instead.
     */
    public void setStatus(String status) {

        if (isConnected() == false) {
            this.status = STATUS_NETWORK;
        } else {
            this.status = status;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Each button gets its own broadcast PendingIntent: they share request code 0 but differ by
     * action, so the system keeps them apart.
     */
    private PendingIntent makePendingIntent(String broadcast) {
        Intent intent = new Intent(broadcast);
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
    }

    /**
     * Builds a fresh ongoing notification on each call, replacing remoteViews and notifyBuilder,
     * and posts it under NOTIFY_ME_ID so an existing one is replaced. setOngoing keeps the user
     * from swiping it away, so it stays until clearNotification cancels it.
     */
    public void showNotification() {
        Bitmap bitlogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        remoteViews = new RemoteViews(getPackageName(), R.layout.noti_big);
        notifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentText("")
                .setContent(remoteViews)
                .setLargeIcon(albumCover)
                .setContentTitle("Northwind")

                .setContentText("").setOngoing(true);

        // Tapping the notification opens back with the parent stack of MainActivity beneath it;
        // FLAG_UPDATE_CURRENT updates a matching PendingIntent that already exists.
        Intent resultIntent = new Intent(this, back.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(resultPendingIntent);

        // button2 stops, button1 plays and button3 exits, each through broadcastReceiver.
        remoteViews.setOnClickPendingIntent(R.id.button2, makePendingIntent(BROADCAST_PLAYBACK_STOP));
        remoteViews.setOnClickPendingIntent(R.id.button1, makePendingIntent(BROADCAST_PLAYBACK_PLAY));
        remoteViews.setOnClickPendingIntent(R.id.button3, makePendingIntent(BROADCAST_EXIT));
        remoteViews.setTextViewText(R.id.textView1, "Northwind");
        remoteViews.setImageViewBitmap(R.id.status_icon, bitlogo);

        // Fetched again because exitNotification sets notifyMgr to null.
        notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
    }

    public void clearNotification() {
        if (notifyMgr != null) notifyMgr.cancel(NOTIFY_ME_ID);

    }

    /**
     * Nulling builder and manager makes cambiostop and the metadata and cover updates skip their
     * reposts until showNotification runs again.
     */
    public void exitNotification() {
        clearNotification();
        notifyBuilder = null;
        notifyMgr = null;
    }

    /**
     * getActiveNetworkInfo returns null with no default network; a network that is still
     * connecting counts as connected.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Repeated metadata with the same artist and track is ignored; only a change clears the album
     * and sends MODE_METADATA_UPDATED. A null track clears the album and leaves artist and track as
     * they were.
     */
    public void updateMetadataTitle(final String meta_artist, final String meta_track) {
        if (meta_track != null) {
            this.artist = meta_artist;
            this.track = meta_track;
            if (!this.artist.equals(befCantor) || !this.track.equals(befRola)) {
                this.befCantor = this.artist;
                this.befRola = this.track;
                clearAlbum();
                sendBroadcast(new Intent(MODE_METADATA_UPDATED));
                System.out.println(this.artist);
                System.out.println(this.track);
                if ("no".equals("yes")) {
                    updateAlbum();
                }
            }
        } else {
            clearAlbum();
        }
    }

    /**
     * Clearing befCantor and befRola as well lets the same title be announced again after a stop.
     */
    public void resetMetadata() {

        this.artist = "";
        this.track = "";
        this.befCantor = "";
        this.befRola = "";

        clearAlbum();
    }

    public void clearAlbum() {
        this.album = "";
        this.albumCover = null;
    }

    /**
     * Starts a cover lookup only when both artist and track are non-empty; the result arrives on
     * the main thread in onPostExecute.
     */
    public void updateAlbum() {
        try {
            String[] musicInfo = new String[2];
            musicInfo[0] = getArtist();
            musicInfo[1] = getTrack();
            if (!musicInfo[0].equals("") && !musicInfo[1].equals("")) {
                new LastFMCoverAsyncTask().execute(musicInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the cover off the main thread through LastFMCover and hands it to the service
     * fields; a failure is printed and yields a null cover.
     */
    private class LastFMCoverAsyncTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            try {
                bmp = LastFMCover.getCoverImageFromTrack("no", params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The cover is stored even when null, which clears a previous one; listeners get
            // MODE_ALBUM_UPDATED at the end in every case.
            albumCover = result;
            if (result != null) {
                album = LastFMCover.album;
            }

            if ("no".equals("yes")) {
                if (albumCover != null) {
                    if ((notifyBuilder != null) && (notifyMgr != null)) {
                        remoteViews.setImageViewBitmap(R.id.status_icon, albumCover);
                        notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
                    }
                } else {
                    if ((notifyBuilder != null) && (notifyMgr != null)) {
                        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                        remoteViews.setImageViewBitmap(R.id.status_icon, largeIcon);

                        notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
                    }
                    System.out.println("Cover function not enable on notification");
                }
            } else {
                if ((notifyBuilder != null) && (notifyMgr != null)) {
                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

                    remoteViews.setImageViewBitmap(R.id.status_icon, largeIcon);
                    notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
                }
            }
            album = "";
            sendBroadcast(new Intent(MODE_ALBUM_UPDATED));
            System.out.println("notification cover updated");
            System.out.println(album);
            System.out.println(albumCover);
        }
    }

    public void startCounting() {
        TimerTask doAsynchronousTask;
        playtimeTimer = new Timer();
        // Runs on the Timer's own thread, once right away and then every second, and reads
        // isRadioPlaying and timeCounter, which other threads change.
        doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                if (isRadioPlaying) {
                    timeCounter++;

                    int localTimeCounter = timeCounter;
                    // Splits the seconds into hours, minutes and seconds: 3725 gives 1, 62 - 60 =
                    // 2 and 5, formatted as 01:02:05; 125 gives 0, 2 and 5, formatted as 02:05
                    // without the hour.
                    int currentHour = localTimeCounter / 60 / 60;
                    int currentMin = localTimeCounter / 60 - currentHour * 60;
                    int currentSec = localTimeCounter % 60;

                    if (currentHour > 0) {
                        playingTime = String.format("%02d:%02d:%02d", currentHour, currentMin, currentSec);
                    } else {
                        playingTime = String.format("%02d:%02d", currentMin, currentSec);
                    }
                }
            }
        };

        playtimeTimer.schedule(doAsynchronousTask, 0, 1000); //Repeat the execution every second.
    }

    /**
     * A cancelled Timer cannot take new tasks; startCounting creates a new Timer rather than
     * reusing it.
     */
    public void stopPlayTimer() {
        playtimeTimer.cancel();
    }

    /**
     * Takes the trimmed text before the first hyphen, or before the first colon when no hyphen
     * sits past index 0. "Band: Song" gives "Band", "Jay-Z - Song" gives "Jay", and with neither
     * separator the whole title is returned.
     */
    private String getArtistFromAAC(String streamTitle) {
        //"Nickelback - Rockstar"  or "Nickelback: Rockstart"
        int end = streamTitle.indexOf("-");
        if (end <= 0) {
            end = streamTitle.indexOf(":");
        }

        String title;
        if (end > 0) {
            title = streamTitle.substring(0, end);
        } else {
            title = streamTitle;
        }
        title = title.trim();

        return title;
    }

    /**
     * Takes the text after the same separator getArtistFromAAC uses, then cuts off a trailing
     * bracketed comment. For "Artist - Song (Live)" the hyphen at 7 makes start 8, and the "(" at
     * 14 gives substring(8, 14), which trims to "Song".
     */
    private String getTrackFromAAC(String streamTitle) {
        //"Nickelback - Rockstar (Whatever example)"
        //"Nickelback - Rockstar [Whatever example]"
        //"Nickelback - Rockstar"  or "Nickelback: Rockstart"
        int start = streamTitle.indexOf("-");
        // Adding 1 turns a missing hyphen (-1) into 0, hence the <= 0 test; a hyphen at index 0
        // gives 1 and keeps the hyphen split.
        start += 1;
        if (start <= 0) {
            start = streamTitle.indexOf(":");
            start += 1;
        }

        String title;
        if (start > 0) {
            title = streamTitle.substring(start);
        } else {
            title = streamTitle;
        }

        // Verify if there are a comment inside the title
        int end = streamTitle.indexOf("(");
        // A "(" before the separator is not treated as a comment and leaves the title as it is.
        if (end > start) {
            title = streamTitle.substring(start, end);
        }

        // This cut runs after the "(" cut and applies only when the "[" comes first, so when both
        // appear the earlier one decides where the title ends.
        end = streamTitle.indexOf("[");
        if (end > start && end < start + title.length()) {
            title = streamTitle.substring(start, end);
        }

        title = title.trim();

        return title;
    }


}
