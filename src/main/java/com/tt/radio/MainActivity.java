/*
 * Runs the radio player screen. It starts and binds the AudioSignal playback service and mirrors
 * the service's state in the play/stop buttons, the station and track labels and a play-time
 * counter that ticks once a second. It also lets the user send a message with an optional photo
 * and voice note as a multipart upload. The service reference is held in the static audioSignal
 * field, which is set only when the binding connects; after that, UI changes arrive through
 * UpdateReceiver broadcasts, registered in onResume and removed in onPause. A call-state listener
 * stops the stream when the phone rings, and onResume restarts it once the call is over. The
 * dialog built in btnMail fills imageToSend and audioToSend from the camera, the gallery picker
 * and a hold-to-record button, then hands them to sendMessage.
 */
package com.tt.radio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements AudioRecorder.RecorderListener {

	/**
	 * Assigned in onServiceConnected and set to null in onServiceDisconnected. StartMusic,
	 * StopMusic, updateStatus, updateMetadata and resetMetadata use it without a null check, so
	 * they depend on the binding having connected first.
	 */
	public static AudioSignal audioSignal;
	private TelephonyManager phoneMngr;
	/**
	 * Created once in onResume and reused, so the unregister call in onPause gets the same
	 * instance that was registered.
	 */
	private UpdateReceiver updateReceiver;
	private IntentFilter filter;
	/**
	 * Assigned in MusicOn. It is used by the volume seek bar, the volume observer and the
	 * hold-to-record button, which mutes and restores the music stream.
	 */
	private AudioManager AudioMgr;
	/**
	 * Registered in MusicOn against the music-volume system setting and unregistered in onDestroy.
	 */
	private ContentObserver mVolumeObserver;
	private Handler handler;
	private AudioRecorder audioRecorder;
	/**
	 * Assigned by updatePlayTimer and cancelled both in onServiceDisconnected and in onDestroy.
	 */
	private Timer timer;

	/**
	 * Read once in MusicOn: the value "yes" hides the artist label, any other value leaves it
	 * shown. ShowTrack works the same way for the track label.
	 */
	String ShowArtist = "no";
	String ShowTrack = "no";
	private static boolean audiOff;
	private SeekBar volControl;
	private TextView radioName;
	/**
	 * These views are static so that the static stopchangeicon can reach them. All of them are
	 * assigned in MusicOn, so they stay null until that method has run.
	 */
	private static TextView radioCounter;
	TextView tv_added_img;
	private TextView tv_added_audio;
	private static TextView radioStatus;
	private static TextView artistName;
	private static TextView trackName;
	private static Button BtnPlay;
	private static Button BtnStop;
	private String LOADING;

	final Context context = this;
	private AdView adView;
	private Dialog dialog;
	private Typeface font2;
	/**
	 * Recorder for the dialog's voice note. startRecord creates it, and stopRecord stops, releases
	 * and clears it, so a non-null value means a recording may be in progress.
	 */
	private MediaRecorder rec;
	/**
	 * Path-style Uri of the latest voice note, returned by startRecord and read back by
	 * stopRecord.
	 */
	Uri uri;
	private Chronometer audio_record_time;
	private Intent bindIntent;
	private boolean audioOncall = false;
	/**
	 * Set by the AudioRecorder callbacks. While it is true, the play timer shows the counter in
	 * red with a dot prefix.
	 */
	private boolean isRecord;
	private boolean isPlaying;
	/**
	 * File Uri given to the camera as its output target. onActivityResult reads the captured image
	 * from this Uri instead of from the result intent.
	 */
	private Uri fullImageUri;
	/**
	 * Attachments for the next sendMessage call. The send button clears both after every press.
	 */
	private Uri imageToSend;
	private Uri audioToSend;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the gallery result.
	 */
	private int CAPTURE_IMAGE = 394294372;
	private final int SELECT_PHOTO_FROM_GALLERY = 123;
	/**
	 * Music volume saved when the record button is pressed and restored one second after it is
	 * released.
	 */
	int currVol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before Jelly Bean the status bar is hidden through the window's fullscreen flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.playerfinal);

		font2 = Typeface.createFromAsset(getAssets(),
				"ProximaNova-Regular.otf");
		TextView tv_face = (TextView)findViewById(R.id.tv_face);
		tv_face.setTypeface(font2);
		tv_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnFacebook();
			}
		});
		TextView tv_website = (TextView) findViewById(R.id.tv_website);
		tv_website.setTypeface(font2);
		tv_website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAbout();
			}
		});
		TextView tv_twitter = (TextView) findViewById(R.id.tv_twitter);
		tv_twitter.setTypeface(font2);
		tv_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnTwitter();
			}
		});
		TextView btn_message = (TextView) findViewById(R.id.btn_message);
		btn_message.setTypeface(font2);

		try {
				// With BIND_AUTO_CREATE the service is created if needed, but onServiceConnected
				// runs later on the main thread, so audioSignal is not yet assigned by this
				// binding during the rest of onCreate.
				bindIntent = new Intent(this, AudioSignal.class);
				bindService(bindIntent, radioConnection,Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		phoneMngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneMngr != null) {
			// Removed in onDestroy by listening again with LISTEN_NONE.
			phoneMngr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		handler = new Handler();
		// MusicOn looks up the player views, wires the volume controls and starts the service. It
		// must run before anything that touches the static views.
		MusicOn();
		isPlaying = true;
		View action_record = findViewById(R.id.action_record);
		// The tag holds the recorder state: 0 means idle and 1 means recording. actionRecord
		// switches between the two on each tap.
		action_record.setTag(0);
		findViewById(R.id.action_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionRecord((ImageView) v);
			}
		});
		// The activity is passed in as the RecorderListener, so onStartRecord and onFinishRecord
		// change the icon of this same ImageView.
		audioRecorder = new AudioRecorder(this, this, (ImageView) findViewById(R.id.action_record));
		View action_list_records = findViewById(R.id.action_list_records);
		action_list_records.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, DroidGarListAudio.class);
				// Tells the recordings list whether the stream was playing when it was opened.
				intent.putExtra("playing", isPlaying);
				startActivity(intent);
			}
		});
		// Below Honeycomb the recording controls are hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			action_record.setVisibility(View.GONE);
			action_list_records.setVisibility(View.GONE);
		}
		// Listens for the "com.siskit.STOP" action. stopRadioReceiver is unregistered in
		// onDestroy.
		filter = new IntentFilter();
		filter.addAction("com.siskit.STOP");
		Log.i("siskit_radio", TAG + " > onStart > register stopRadioReceiver");
		registerReceiver(stopRadioReceiver, filter);


	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resumes the stream when the screen returns and the service is already bound but idle. On
		// a first start audioSignal may still be null, and onServiceConnected starts playback
		// instead.
		if(audioSignal != null && !audioSignal.isPlaying())
			audioSignal.play();

	}

	private void actionRecord(ImageView iv) {
		// The tag is stored as an Integer and unboxed here. Any value other than 0 counts as
		// recording and takes the stop branch.
		if ((Integer) iv.getTag() == 0) {
			audioRecorder.startRecord();
			iv.setTag(1);
		} else {
			audioRecorder.stopRecord();
			iv.setTag(0);
		}
	}


	BroadcastReceiver stopRadioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if (action.equals("stop")) {
				StopMusic(null);
			} else {
				StartMusic(null);
			}
		}
	};

	/**
	 * For content URIs the provider's DISPLAY_NAME of the first row is used. If there is no such
	 * name, or the URI has another scheme, the text after the last '/' of the path is returned.
	 * For example, "/sdcard/temp/note.mp3" gives "note.mp3". A path with no '/' is returned
	 * unchanged.
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme() != null && uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				assert cursor != null;
				cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored and leave the current attachments as they were.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The camera wrote the full image to fullImageUri, so only the file path is kept. It is
		// parsed back into a Uri without a scheme.
		if (requestCode == CAPTURE_IMAGE) {
			tv_added_img.setText(getFileName(fullImageUri));
			imageToSend = Uri.parse(fullImageUri.getPath());
			return;
		}
		Uri u = data.getData();
		// A multi-select pick may return its items in ClipData rather than in getData. Only the
		// first item is used.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (data.getClipData() != null) {
				u = data.getClipData().getItemAt(0).getUri();
			}
		}
		// Some pickers return only a thumbnail Bitmap in the "data" extra. It is written as a JPEG
		// at quality 85 and then inserted into MediaStore, and u is replaced by the resulting
		// content Uri.
		if (data.getExtras() != null && data.getExtras().get("data") != null) {
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			String path = Environment.getExternalStorageDirectory().toString();
			File file = new File(path, "temporal.jpg");
			OutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
				assert photo != null;
				photo.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.flush();
				fOut.close();
				u = getImageUri(photo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If no Uri was found by any of the routes above, the result is reported as unsupported.
		if (u == null) {
			Toast.makeText(this, getString(R.string.unnsuported), Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the gallery request sets the image attachment here; the camera case returned
		// earlier.
		if (requestCode == SELECT_PHOTO_FROM_GALLERY) {
			tv_added_img.setText(getFileName(u));
			imageToSend = u;
		}
	}

	/**
	 * Inserts the bitmap into the MediaStore image collection with the title "Title" and returns
	 * the string that insertImage gives back, parsed as a Uri.
	 */
	public Uri getImageUri(Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	public void sendMessage(Uri image_path, String name, String message, Uri audio_path) throws FileNotFoundException {
		// Callers pass trimmed text, so a name made only of spaces also fails this check.
		if (name.equals("")) {
			Toast.makeText(this, getString(R.string.check_name), Toast.LENGTH_SHORT).show();
			return;
		}
		// A message needs text, an audio note or an image; any one of the three is enough.
		if (message.equals("") && audio_path == null && image_path == null) {
			Toast.makeText(this, getString(R.string.check_archive_message), Toast.LENGTH_SHORT).show();
			return;
		}
		// getRealPathFromURI returns "" for a null Uri, so this is safe to compute before the null
		// checks below.
		final String audio_real_path = getRealPathFromURI(audio_path);
		// The progress dialog cannot be cancelled. Every exit path after this point dismisses it:
		// the file error branch, onFailure and onSuccess.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.sending));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);
		pd.show();
		File imgFile = null;
		if (image_path != null) {
			imgFile = new File(getRealPathFromURI(image_path));
		}
		File audioFile = null;
		if (audio_path != null) {
			audioFile = new File(audio_real_path);
		}
		RequestParams params = new RequestParams();
		try {
			// A File with an empty path gets no upload part.
			if (imgFile != null && !imgFile.getPath().equals("")) {
				// RequestParams.put with a File adds a multipart file part and throws
				// FileNotFoundException when the file is missing, which leads to the error toast
				// below.
				params.put("imagen", imgFile);
			}
			if (audioFile != null && !audioFile.getPath().equals("")) {
				params.put("audio", audioFile);
			}
			// The radio id is a fixed value; the name and message are always sent, even when
			// empty.
			params.put("id_radio", "12");
			params.put("nombre", name);
			params.put("mensaje", message);
			Log.i("siskit_radio", TAG + " > params = " + params.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			Toast.makeText(this, getString(R.string.error_file), Toast.LENGTH_SHORT).show();
			pd.dismiss();
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://android.upload-service.example/api/enviarimagen";
		client.post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
				Log.e("siskit", TAG + " > onFailure");
				pd.dismiss();
				// dialog is the message dialog that btnMail stored in the field. Both outcomes
				// close it together with the progress dialog.
				dialog.dismiss();
				Toast.makeText(MainActivity.this, getString(R.string.net_error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, String s) {
				Log.i("siskit", TAG + " > onSuccess" + s);
				dialog.dismiss();
				pd.dismiss();
				Toast.makeText(MainActivity.this, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// The maximum is set again on every callback, so the bar shows the bytes written
				// against the total request size.
				pd.setMax((int) totalSize);
				pd.setProgress((int) bytesWritten);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public long getDuration(String filePath) {
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		metaRetriever.setDataSource(filePath);
		String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			// release is wrapped because newer platform versions declare it as throwing
			// IOException.
			metaRetriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Long.parseLong(duration);
	}

	/**
	 * Three outcomes: a null Uri gives "", no cursor from the resolver gives the Uri's own string,
	 * and otherwise the DATA column of the first row is returned.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		if (contentUri == null) {
			return "";
		}
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null) {
			return String.valueOf(contentUri);
		}
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	public void MusicOn() {
		try {
			Typeface nova_boldit = Typeface.createFromAsset(getAssets(),
					"ProximaNova-Semibold.otf");
			// Each text size is a string resource parsed as an integer number of sp. A non-numeric
			// value throws, and the outer catch then skips the rest of MusicOn, including starting
			// the service.
			String SizeMain = getResources().getString(
					R.string.radioname_text_size);
			int sizemain = Integer.parseInt(SizeMain);
			String SizeStatus = getResources().getString(
					R.string.radiostatus_text_size);
			int sizestatus = Integer.parseInt(SizeStatus);
			String SizeCounter = getResources().getString(
					R.string.radiocounter_text_size);
			int sizecounter = Integer.parseInt(SizeCounter);
			String SizeTrack = getResources().getString(
					R.string.trackname_text_size);
			int sizetrack = Integer.parseInt(SizeTrack);
			String SizeArtist = getResources().getString(
					R.string.artistname_text_size);
			int sizeartist = Integer.parseInt(SizeArtist);
			
			BtnPlay = (Button) findViewById(R.id.BtnPlay);
			BtnStop = (Button) findViewById(R.id.BtnStop);
			// Initial button state: Play enabled and Stop disabled until a service broadcast says
			// otherwise.
			BtnPlay.setEnabled(true);
			BtnStop.setEnabled(false);

			View ivr = findViewById(R.id.iv_rating);
			ivr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					rate();
				}
			});
			View ivs = findViewById(R.id.iv_share);
			ivs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					share();
				}
			});
			View close = findViewById(R.id.btn_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Off();
				}
			});

			radioName = (TextView) findViewById(R.id.radioName);
			radioName.setTextColor(Color.parseColor(getResources().getString(
					R.string.radioname_tex_color)));
			radioName.setTypeface(nova_boldit);
			radioName.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, sizemain);
			radioCounter = (TextView) findViewById(R.id.radioCounter);
			radioCounter.setTextColor(Color.parseColor("#FFFFFF"));
			radioCounter.setTypeface(font2);
			radioCounter.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, sizecounter);
			radioStatus = (TextView) findViewById(R.id.radioStatus);
			radioStatus.setTextColor(Color.parseColor("#FFFFFF"));
			radioStatus.setTypeface(font2);
			radioStatus.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, sizestatus);
			artistName = (TextView) findViewById(R.id.artistName);
			artistName.setTextColor(Color.parseColor("#FFFFFF"));
			artistName.setTypeface(font2);
			if (ShowArtist.equals("yes")) {
				artistName.setVisibility(View.GONE);
			}
			artistName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeartist);
			trackName = (TextView) findViewById(R.id.trackName);
			trackName.setTextColor(Color.parseColor("#FFFFFF"));
			trackName.setTypeface(font2);

			trackName.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, sizetrack);
			if (ShowTrack.equals("yes")) {
				trackName.setVisibility(View.GONE);
			}
			LOADING = getResources().getString(R.string.st_buffering);
			AudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = AudioMgr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int curVolume = AudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			volControl = (SeekBar) findViewById(R.id.volumebar);
			// The bar covers 0 to the stream maximum, so each step of the bar is one volume step
			// of the music stream.
			volControl.setMax(maxVolume);
			volControl.setProgress(curVolume);
			volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// Flags 0 change the volume without showing the system volume panel. The
					// fromUser flag is ignored, so changes made in code are also applied.
					AudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,
							progress, 0);
				}
			});

			// Keeps the seek bar in sync when the music volume changes elsewhere
			Handler mHandler = new Handler();
			mVolumeObserver = new ContentObserver(mHandler) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					if (volControl == null) {
						return;
					}
					if (AudioMgr == null) {
						return;
					}
					int volume = AudioMgr
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					volControl.setProgress(volume);
				}
			};
			ContentResolver resolver = getContentResolver();
			// Watching the music-volume system setting lets volume changes made outside this
			// screen move the bar.
			resolver.registerContentObserver(
					Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]),
					false,
					mVolumeObserver);

			Intent svc = new Intent(this, AudioSignal.class);
			// Starting the service, not only binding to it, keeps it running after unbindService
			// in onDestroy, so the stream can outlive the screen.
			startService(svc);
			displayAd();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		volControl = (SeekBar) findViewById(R.id.volumebar);

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int index = volControl.getProgress();
			// The key only moves the bar, and the bar's listener applies the value to the stream.
			// setProgress clamps to the 0..max range, so at progress 15 of 15 a further press
			// stays at 15. Returning true keeps the system from also adjusting the volume.
			volControl.setProgress(index + 1);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int index = volControl.getProgress();
			volControl.setProgress(index - 1);
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public void displayAd() {

		String adon ="no";
		if ("yes".equals(adon)) {
		try {
			if (adView != null) {
				adView.destroy();
			}
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE").build();
			adView.loadAd(adRequest);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} }else {
			// The ad container is shrunk to 0x0 and hidden, so it takes up no layout space.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.adLayout);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			linearLayout.setVisibility(View.INVISIBLE);
		}
		
	}

	public void updatePlayTimer() {
		// The counter is filled right away so it does not stay blank until the first timer tick.
		radioCounter.setText(audioSignal.getPlayingTime());
		final Handler handler = new Handler();
		// Each call schedules a new Timer that fires every 1000 ms on a background thread, until
		// the service disconnects or the activity is destroyed. The TextView update is posted
		// through the handler because views may only be changed on the main thread.
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// While recording, the counter turns red and gets a dot prefix. Otherwise
						// it shows the plain time in white.
						if (isRecord) {
							radioCounter.setTextColor(getResources().getColor(R.color.red));
							String s = "\u25cf " + audioSignal.getPlayingTime();
							radioCounter.setText(s);
						} else {
							radioCounter.setText(audioSignal.getPlayingTime());
							radioCounter.setTextColor(getResources().getColor(R.color.white));
						}
					}
				});
			}
		};
		// First run with no delay, then once every 1000 ms.
		timer.schedule(doAsynchronousTask, 0, 1000);
	}

	/**
	 * The View parameter lets this method serve as an XML onClick handler; stopRadioReceiver
	 * passes null.
	 */
	public void StartMusic(View view) {
		isPlaying = true;
		audioSignal.play();
	}

	/**
	 * Puts the screen in its idle look: Play shown, Stop hidden, labels cleared and the counter
	 * back at "00:00". It requires MusicOn to have assigned the static views.
	 */
	public static void stopchangeicon() {
		BtnPlay.setEnabled(true);
		BtnStop.setEnabled(false);
		BtnStop.setVisibility(View.INVISIBLE);
		BtnPlay.setVisibility(View.VISIBLE);
		artistName.setText("");
		trackName.setText("");
		radioCounter.setText("00:00");
		radioStatus.setText("");

	}
   

	public void StopMusic(View view) {
		// The order matters. The service is stopped first so that resetMetadata reads the stopped
		// status; then the cover goes back to the logo and the notification is removed.
		isPlaying = false;
		audioSignal.stop();
		resetMetadata();
		UpdatetoLogo();
		audioSignal.exitNotification();

	}

	public void stopOncall() {
		// Stops only the stream and leaves the labels and the notification as they are. The call
		// listener clears the labels later if the stream had been playing.
		audioSignal.stop();
	}
	
	public void UpdatetoLogo() {
		try {

			// The background drawable is decoded again on every call and shown in place of the
			// album cover.
			Bitmap bitlogo = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.background);
			BitmapDrawable logo = new BitmapDrawable(bitlogo);
			ImageView mainPlayer = (ImageView) findViewById(R.id.MainPlayer);
			mainPlayer.setImageDrawable(logo);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateAlbum() {
		ImageView mainPlayer = (ImageView) findViewById(R.id.MainPlayer);
		String artist = audioSignal.getArtist();
		String track = audioSignal.getTrack();

		Bitmap albumCover = audioSignal.getAlbumCover();
		if (albumCover == null || (artist.equals("") && track.equals(""))) {
			UpdatetoLogo();
		} else {
			int targetWidth = 800;
			int targetHeight = 800;
			Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

			BitmapShader shader = new BitmapShader (albumCover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(shader);    

			Canvas canvas = new Canvas(targetBitmap);
			Path path = new Path();
			path.addCircle(
					((float) targetWidth - 1) / 2,
					((float) targetHeight - 1) / 2,
					(Math.min(targetWidth,
							targetHeight) / 2),
							Path.Direction.CCW);

			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_IN));
			paint.setStyle(Paint.Style.STROKE);
			canvas.clipPath(path);

			canvas.drawBitmap(
					albumCover,
					new Rect(
							0, 0,
							albumCover.getWidth(),
							albumCover.getHeight()),
							new Rect(
									0,
									0, targetWidth,
									targetHeight), null);    

			BitmapDrawable d = new BitmapDrawable(albumCover);
			mainPlayer.setImageDrawable(d);
			audioSignal.setAlbum(LastFMCover.album);
		}
	}

	public void updateMetadata() {

		// Returns early when MusicOn has not yet assigned the labels. This can happen when a
		// broadcast or the service connection arrives first.
		if (artistName == null || trackName == null) {
			return;
		}
		String artist = audioSignal.getArtist();
		// A null artist leaves the previous text on screen, not an empty label.
		if (artist  != null) {
			artistName.setText(artist);
		}
		String track = audioSignal.getTrack();
		if (track != null) {
			// An unchanged track returns early so that the scrolling title is not reset.
			// setSelected(true) is what starts marquee scrolling on a TextView.
			if(track.equals(trackName.getText())) return;          
			trackName.setText(track);
			trackName.setSelected(true);
			trackName.requestFocus();
		}
	}

	public void resetMetadata() {
		// The status is read before the service clears its metadata, and it is then shown while
		// the other labels are emptied.
		String status = audioSignal.getStatus();
		audioSignal.resetMetadata();
		artistName.setText("");
		trackName.setText("");
		radioCounter.setText("00:00");
		radioStatus.setText(status);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Records that the app has been opened before. Nothing in this class reads the flag.
		editor.putBoolean("first_time", false);
		editor.apply();
		// The service is stopped only when it is neither playing nor preparing, so an active
		// stream keeps playing after the screen closes.
		if (audioSignal != null && !audioSignal.isPlaying() && !audioSignal.isPreparingStarted()) {
			audioSignal.stopService(bindIntent);
		}
		if (adView != null) {
			adView.destroy();
		}
		if (timer != null) {
			timer.cancel();
		}
		// Unbinding only detaches this screen. The service stays alive if startService in MusicOn
		// started it and it was not stopped above.
		unbindService(radioConnection);
		getContentResolver().unregisterContentObserver(mVolumeObserver);
		if (phoneMngr != null) {
			phoneMngr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Releases drawable callbacks under the player image so that they no longer hold a
		// reference to this activity's views.
		unbindDrawables(findViewById(R.id.MainPlayer));
		Runtime.getRuntime().gc();
		if(stopRadioReceiver != null) {
			// unregisterReceiver throws when the receiver is not registered, and the empty catch
			// ignores that.
			try{
				Log.i("siskit_radio", TAG + " > onStop > unregister stopRadioReceiver");
				unregisterReceiver(stopRadioReceiver);
			}catch(Exception i){}

		}

	}

	/**
	 * Walks the tree depth-first. It clears each background's callback, recurses into the
	 * children, and removes the children only after they have all been visited. A plain View only
	 * has its background callback cleared.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final ServiceConnection radioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The local binder exposes the service object itself, so its methods are then called
			// directly on the main thread.
			AudioSignal.RadioBinder b = (AudioSignal.RadioBinder)service;
			audioSignal = b.getService();
			// The UI is refreshed from the service state at connection time, since status
			// broadcasts may have been sent before updateReceiver was registered.
			updateStatus();
			updateMetadata();
			if ("no".equals("yes")) {
				updateAlbum();
			} else {
				System.out.println("LastFm is not enable");
			}
			// The counter timer is started only once the service exists, because every tick reads
			// audioSignal.
			updatePlayTimer();
			// The notification is shown and playback starts as soon as the binding is ready.
			audioSignal.showNotification();
			final String status = "yes";
			if ("yes".equals(status)) {
				audioSignal.play();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Cleared on disconnect. Callers such as onStart and Off check for null, but the
			// remaining callers do not; the play timer is cancelled so it stops reading it.
			timer.cancel();
			audioSignal = null;
		}


	};

	PhoneStateListener headphones = new PhoneStateListener() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int headSetState = intent.getIntExtra("state", 4);
				String mes;
				if (headSetState == 0){
					mes = "out";
				} else if (headSetState == 1) {
					mes = "in";
				} else {
					mes = "others";
				}
				AlertDialog.Builder HeadSetBuilder = new AlertDialog.Builder(
						context);
				HeadSetBuilder.setTitle("Headset broadcast");
				HeadSetBuilder.setMessage(mes);
				HeadSetBuilder.setPositiveButton("Okey-dokey",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog deleteAlert = HeadSetBuilder.create();
				deleteAlert.show();
			}
		}
	};

	// Stops playback on an incoming call and restarts the activity afterwards if audio was playing
 	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// A null audioSignal here, before the binding connects, would make isPlaying throw.
			case TelephonyManager.CALL_STATE_RINGING:
				// Remember whether the stream was playing before the call stops it. The IDLE and
				// OFFHOOK branches bring the player forward when this is true, and onResume then
				// restarts playback once the call has ended.
				audioOncall = audioSignal.isPlaying();
				stopOncall();
				
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (audioOncall) {
					// The labels are cleared and the logo is shown because stopOncall left the
					// interrupted track's details on screen.
					resetMetadata();
					UpdatetoLogo();
					Intent i = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(i);
					
				}
				
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				
				if (audioOncall) {
					resetMetadata();
					UpdatetoLogo();
					Intent i = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(i);
					
				}
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		} 
	};

	/**
	 * Turns each service broadcast into a button state. MODE_TWO, MODE_PREPARING and MODE_PLAYING
	 * show an enabled Stop. MODE_FOURTEEN, MODE_STARTED, MODE_PREPARED, MODE_STOPPED,
	 * MODE_COMPLETED and MODE_ERROR show an enabled Play. The buffering actions only refresh the
	 * status line, and MODE_METADATA_UPDATED refreshes the labels and resets the image to the
	 * logo.
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// MODE_CREATED is received but changes nothing on screen.
			if (intent.getAction().equals(AudioSignal.MODE_CREATED)) {

			} else if (intent.getAction().equals(AudioSignal.MODE_FOURTEEN)) {
				BtnPlay.setEnabled(true);
				BtnStop.setEnabled(false);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnPlay.setVisibility(View.VISIBLE);
				UpdatetoLogo();
				updateMetadata();
				updateStatus();
				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}

			} else if (intent.getAction().equals(AudioSignal.MODE_STARTED)) {

				BtnPlay.setVisibility(View.VISIBLE);
				BtnPlay.setEnabled(true);
				BtnStop.setEnabled(false);
				BtnStop.setVisibility(View.INVISIBLE);
				updateStatus();
				updateMetadata();
				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}

			} else if (intent.getAction().equals(AudioSignal.MODE_TWO)) {

				BtnPlay.setVisibility(View.INVISIBLE);
				BtnPlay.setEnabled(false);
				BtnStop.setEnabled(true);
				BtnStop.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}

			} else if (intent.getAction().equals(AudioSignal.MODE_PREPARING)) {

				BtnPlay.setVisibility(View.INVISIBLE);
				BtnPlay.setEnabled(false);
				BtnStop.setEnabled(true);
				BtnStop.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}

			} else if (intent.getAction().equals(AudioSignal.MODE_PREPARED)) {

				BtnPlay.setEnabled(true);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnStop.setEnabled(false);
				BtnPlay.setVisibility(View.VISIBLE);	
				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}
				updateStatus();
				updateMetadata();

			} else if (intent.getAction().equals(AudioSignal.MODE_BUFFERING_START)) {
				updateStatus();
			} else if (intent.getAction().equals(AudioSignal.MODE_BUFFERING_END)) {
				updateStatus();
			} else if (intent.getAction().equals(AudioSignal.MODE_PLAYING)) {
				if (audioSignal.getCurrentStationType().equals("aac")) {
					BtnPlay.setEnabled(false);
					BtnPlay.setVisibility(View.INVISIBLE);
					BtnStop.setEnabled(true);
					BtnStop.setVisibility(View.VISIBLE);
					updateMetadata();
					if ("no".equals("yes")) {
						updateAlbum();
					} else {
						System.out.println("LastFm is not enable");
					}

				} else {
					BtnPlay.setEnabled(false);
					BtnStop.setEnabled(true);
					BtnStop.setVisibility(View.VISIBLE);
					BtnPlay.setVisibility(View.INVISIBLE);
					updateMetadata();
					if ("no".equals("yes")) {
						updateAlbum();
					} else {
						System.out.println("LastFm is not enable");
					}
				}

				updateStatus();

			} else if (intent.getAction().equals(AudioSignal.MODE_STOPPED)) {

				BtnPlay.setEnabled(true);
				BtnPlay.setVisibility(View.VISIBLE);
				BtnStop.setEnabled(false);
				BtnStop.setVisibility(View.INVISIBLE);
				updateStatus();
				updateMetadata();
				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}

			} else if (intent.getAction().equals(AudioSignal.MODE_COMPLETED)) {

				BtnPlay.setEnabled(true);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnStop.setEnabled(false);
				BtnPlay.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}

			} else if (intent.getAction().equals(AudioSignal.MODE_ERROR)) {

				BtnPlay.setEnabled(true);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnStop.setEnabled(false);
				BtnPlay.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
				

			} else if (intent.getAction().equals(AudioSignal.MODE_METADATA_UPDATED)) {

				updateMetadata();
				updateStatus();
				UpdatetoLogo();
				
				

			} else if (intent.getAction().equals(AudioSignal.MODE_ALBUM_UPDATED)) {

				if ("no".equals("yes")) {
					updateAlbum();
				} else {
					System.out.println("LastFm is not enable");
				}

			}
		}
	}
	
	
	@Override	
	protected void onPause() {
		super.onPause();
		// updateReceiver is registered only between onResume and onPause, so this call undoes
		// every registerReceiver made in onResume.
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
			
		}
	}

	@Override	
	protected void onResume() {
		super.onResume();
		if (updateReceiver == null) {
			updateReceiver = new UpdateReceiver();
		}
		// Each call adds one more filter to the same receiver, so one receiver handles all
		// fourteen actions.
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_CREATED));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_FOURTEEN));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_STARTED));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_TWO));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_PREPARING));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_PREPARED));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_PLAYING));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_STOPPED));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_COMPLETED));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_ERROR));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_BUFFERING_START));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_BUFFERING_END));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_METADATA_UPDATED));
		registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_ALBUM_UPDATED));

		// This is set only by the call listener. It is cleared after the first resume once the call
		// has ended, so that later resumes do not restart playback on their own.
		if (audioOncall && phoneMngr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			audioSignal.play();
			audioOncall = false;
		}
		
	}

	@Override
	public void onFinishRecord(ImageView iv, final String fileName) {
		isRecord = false;
		iv.setImageDrawable(context.getResources().getDrawable(R.drawable.rec));
		AlertDialog.Builder alert = new AlertDialog.Builder(context).setTitle(getString(R.string.choose)).
				setMessage(fileName);
		// Delete removes the recording from disk and shows a toast only when File.delete reports
		// success.
		alert.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The path is built from the recorder's Moore folder plus the file name it passed in.
				File fd = new File(Environment.getExternalStorageDirectory() + "/Moore/" + fileName);
				boolean result = fd.delete();
				if (result) {
					Toast.makeText(MainActivity.this, getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The file is already on disk, so Save only confirms with a toast.
		alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(MainActivity.this, getString(R.string.audio_saved), Toast.LENGTH_SHORT).show();
			}
		});
		AlertDialog recordDialog = alert.create();
		recordDialog.show();
	}

	@Override
	public void onStartRecord(ImageView iv) {
		isRecord = true;
		// The next play-timer tick will show the counter in red.
		iv.setImageDrawable(context.getResources().getDrawable(R.drawable.rec_on));
	}

	@Override
	public void onProgressRecord(int time) {
	}

	public void updateStatus() {
		String status = audioSignal.getStatus();
		String title = audioSignal.StationName();
		// Each setText is wrapped so that a label MusicOn has not yet assigned causes a logged
		// exception instead of a crash.
		try {
			radioName.setText(title);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			radioStatus.setText(status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Off() {
		audiOff = true;

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Sunwave");
		ad.setMessage(getResources().getString(R.string.exit_msj));
		ad.setCancelable(true);
		ad.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// With the service bound, the notification is removed, the stream stopped and the
				// screen finished. Then the process is killed, which also ends the service if it
				// runs in this process.
				if (audioSignal != null) {
					audioSignal.exitNotification();
					audioSignal.stop();
					audiOff = true;
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				} else {

					// Without a bound service, the user is only sent to the home screen and the
					// activity is left alive.
					Intent setIntent = new Intent(Intent.ACTION_MAIN);
					setIntent.addCategory(Intent.CATEGORY_HOME);
					setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(setIntent);
				}
			}
		});
		// A null listener means "No" just closes the dialog.
		ad.setNegativeButton("No", null);
		ad.show();
	}

	public void rate() {
		// Opens the app's store listing through ACTION_VIEW.
		Intent a = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=sunwave.radio"));
		startActivity(a);
	}

	public void share() {
		String urlToShare= "https://play.google.com/store/apps/details?id=sunwave.radio";
		// Shares the listing link as plain text, with a localized subject, through the system
		// chooser.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.share_msj));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
		startActivity(Intent.createChooser(sharingIntent, getResources()
				.getString(R.string.share_via)));
	}

	public void btnTwitter() {
		Intent twitter = new Intent(getApplicationContext(), TwActivity.class);
		startActivity(twitter);
	}

	public void btnAbout() {
		Intent about = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(about);
	}

	public void btnFacebook() {
		Intent facebook = new Intent(getApplicationContext(), FbActivity.class);
		startActivity(facebook);
	}

	public void btnMail(View v) {
		// A new dialog is built on each call and stored in the field, which sendMessage's
		// callbacks later dismiss. The View parameter allows an XML onClick binding.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.setContentView(R.layout.dialog_send_message);
		final Window window = dialog.getWindow();
		// The dialog fills the window with a transparent, undimmed background, so the player
		// screen stays visible behind its content.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final EditText et_name = (EditText) dialog.findViewById(R.id.dg_name);
		et_name.setTypeface(font2);
		final EditText et_message = (EditText) dialog.findViewById(R.id.dg_message);
		et_message.setTypeface(font2);
		View dismiss = dialog.findViewById(R.id.dg_dismiss);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button send = (Button) dialog.findViewById(R.id.dg_send);
		send.setTypeface(font2);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString().trim();
				String message = et_message.getText().toString().trim();
				try {
					// name and message are trimmed here, so sendMessage checks for blank input
					// rather than only empty strings.
					sendMessage(imageToSend, name, message, audioToSend);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this, getString(R.string.cannot_sent), Toast.LENGTH_SHORT).show();
				}

				// Both attachments are cleared after every press, including when sendMessage
				// returned early on a validation toast.
				imageToSend = null;
				audioToSend = null;
			}
		});
		// onActivityResult and stopRecord write into these two labels, so they rely on this dialog
		// having been opened.
		tv_added_img = (TextView) dialog.findViewById(R.id.tv_added_img);
		tv_added_audio = (TextView) dialog.findViewById(R.id.tv_added_audio);
		dialog.findViewById(R.id.action_capture_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File fd = null;
				try {
					// The temporary file is created only to reserve a unique name and is deleted
					// at once, so the camera app writes a new file at that path.
					fd = createTemporaryFile("picture", ".jpg");
					fd.delete();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				fullImageUri = Uri.fromFile(fd);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fullImageUri);
				// The result comes back to onActivityResult, which reads the image from
				// fullImageUri.
				startActivityForResult(intent, CAPTURE_IMAGE);
			}
		});
		dialog.findViewById(R.id.action_add_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
				myIntent.setType("image/*");
				// Multi-select is requested from API 18 on, but onActivityResult keeps only the
				// first item.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					myIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}
				myIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(myIntent, SELECT_PHOTO_FROM_GALLERY);
			}
		});
		audio_record_time = (Chronometer) dialog.findViewById(R.id.audio_record_time);
		View action_add_audio = dialog.findViewById(R.id.action_add_audio);
		final View rec = dialog.findViewById(R.id.rec_progress);
		final View rec_container = dialog.findViewById(R.id.container_rec);
		// Press and hold to record a voice note; the music is muted while recording
		action_add_audio.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN):
						// The music volume is saved and then set to 0 so the stream is not picked
						// up by the microphone. The release branch restores the saved value.
						currVol = AudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
						AudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						// Slides the record bar from 80% of the parent's width back to its place
						// over 800 ms, and keeps the end position after the animation.
						TranslateAnimation a = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.8f,
								Animation.RELATIVE_TO_PARENT, 0.0f,
								Animation.RELATIVE_TO_PARENT, 0.0f,
								Animation.RELATIVE_TO_PARENT, 0.0f);
						a.setDuration(800);
						a.setFillEnabled(true);
						a.setFillAfter(true);
						rec_container.startAnimation(a);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							rec_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.rec_layout));
						} else {
							rec_container.setBackground(getResources().getDrawable(R.drawable.rec_layout));
						}
						rec.setVisibility(View.VISIBLE);
						Handler handler = new Handler();
						// The recorder starts 300 ms after the press, and only when flagCanRecord
						// allows it.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (flagCanRecord) {
									uri = startRecord();
								}
							}
						}, 300);
						// Consuming ACTION_DOWN is required for this view to receive the matching
						// ACTION_UP.
						return true;
					case (MotionEvent.ACTION_UP):
						dialog.findViewById(R.id.rec_progress).setVisibility(View.GONE);
						audio_record_time.stop();
						rec_container.setBackgroundColor(getResources().getColor(R.color.transparent));
						Handler handler2 = new Handler();
						// The stop runs 1000 ms after release, which is later than the 300 ms
						// start delay. For a press at time 0 and a release at 100 ms, recording
						// starts at 300 ms and stops at 1100 ms, so a quick tap still produces a
						// short file that stopRecord can check.
						handler2.postDelayed(new Runnable() {
							public void run() {
								AudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, 0);
								stopRecord();
							}
						}, 1000);
						return true;
					default:
						break;
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Makes sure a hidden ".temp" folder exists in external storage. File.createTempFile then
	 * builds a unique name from the prefix, generated digits and the suffix.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * Rate limit: after a start, further starts are blocked for 2000 ms. A press during that
	 * window creates no recorder, and stopRecord then finds rec null and does nothing.
	 */
	private boolean flagCanRecord = true;
	private Uri startRecord() {
		Log.e("siskit_radio", TAG + " > startRecord");
		flagCanRecord = false;
		Handler handler2 = new Handler();
		handler2.postDelayed(new Runnable() {
			public void run() {
				flagCanRecord = true;
			}
		}, 2000);
		// The chronometer counts from the moment recording starts; the release branch stops it.
		audio_record_time.setBase(SystemClock.elapsedRealtime());
		audio_record_time.start();
		AudioRecorder.createDirIfNotExists("temp");
		// The name holds only day, month and year, so every recording made on the same day is
		// written to the same path.
		String fileName = getDate(System.currentTimeMillis()) + ".mp3";
		String outputFile = Environment.getExternalStorageDirectory() + "/temp/" + fileName;
		rec = new MediaRecorder();
		rec.setAudioSource(MediaRecorder.AudioSource.MIC);
		// The recorder writes an MPEG-4 container with AAC audio. The order of the setters matches
		// what MediaRecorder requires before prepare.
		rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		rec.setOutputFile(outputFile);
		rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			rec.prepare();
			rec.start();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.record_cannot_start), Toast.LENGTH_SHORT).show();
			// On failure an empty Uri is returned, but rec still refers to the unprepared
			// recorder. stopRecord will try to stop it, catch the error and release it.
			return Uri.parse("");
		}
		File file = new File(outputFile);
		// A plain path is returned as a Uri with no scheme. getFileName and getRealPathFromURI
		// resolve it later.
		return Uri.parse(file.getPath());
	}

	private void stopRecord() {
		if (rec != null) {
			try {
				// stop throws when nothing useful was recorded. The catch lets reset and release
				// still run, so the microphone is always freed.
				rec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			rec.reset();
			rec.release();
			rec = null;
			tv_added_audio.setText(getFileName(uri));
			audioToSend = uri;
			final String audio_real_path = getRealPathFromURI(uri);
			// Notes shorter than 1500 ms are dropped. For example, 1200 ms shows a toast and
			// clears both the label and audioToSend, while 1500 ms is kept.
			if (getDuration(audio_real_path) < 1500) {
				Toast.makeText(this, getString(R.string.audio_min_lenght), Toast.LENGTH_SHORT).show();
				tv_added_audio.setText("");
				audioToSend = null;
			}
		}
	}

	/**
	 * Formats the time as day-month-year in the device locale, with the time of day left out.
	 */
	private String getDate(long milliSeconds) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}
}
