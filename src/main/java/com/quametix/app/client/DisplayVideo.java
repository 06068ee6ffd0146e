/*
 * Shows a live stream from a remote camera on a full-screen surface, together with buttons for
 * focus, flash light, mute, recording and quit. Each surfaceChanged starts a chain of HttpConn
 * requests whose replies come back to httpHandler. The first reply carries settings (heartbeat and
 * waiting intervals, ads, version codes, device id) and leads to a uid request. A 100-character
 * uid creates the Client with p2pHandler, and a heartbeat then repeats until it fails or reports
 * the camera offline; either way BackToConnecting polls for the uid again. FeedData takes each
 * frame and either sends codec 0 data through a MediaCodec decoder rendering to the surface, or
 * decodes other frames as bitmaps and draws them. The static state, client and speaker fields are
 * shared by the handlers, the surface callbacks and FeedData, and RefreshButton keeps the controls
 * visible for 6 s after each interaction.
 */
package com.quametix.app.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.burstvision.glass.util.FucUtil;
import com.google.android.gms.ads.AdView;
import com.quametix.app.HttpConn;
import com.quametix.app.KeyStore;
import com.quametix.app.MiscFunc;
import com.quametix.app.MyApp;
import com.quametix.app.R;
import com.quametix.app.UpdateManager;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayVideo extends Activity implements View.OnClickListener {
	/**
	 * SetUI reads these two states: while connecting it shows the message view and hides the
	 * control buttons.
	 */
	private static final int STATE_CONNECTING = 0;
	private static final int STATE_CONNECTED = 1;

	/**
	 * The first three codes are the what values httpHandler handles and that are passed to
	 * HttpConn; the others are handled by p2pHandler, so MESSAGE_CREATE_DEVICE_ID and
	 * MESSAGE_WRONG_PASSWORD share no handler.
	 */
	public static final int MESSAGE_CREATE_DEVICE_ID = 0;
	public static final int MESSAGE_GET_DEVICE_UID_RESULT = 1;
	public static final int MESSAGE_HEARTBEAT_RESULT = 2;
	public static final int MESSAGE_WRONG_PASSWORD = 3;
	public static final int MESSAGE_P2P_STATE_CONNECTING = 4;
	public static final int MESSAGE_P2P_STATE_CONNECTED = 5;
	public static final int MESSAGE_REFRESH_CODEC_UI = 6;

	/**
	 * These are static, so they outlive one activity instance; the intervals stay zero in a fresh
	 * process until the first settings reply is clamped into range.
	 */
	private static int state;
	private static int heartBeatInterval;
	private static int waitingInterval;
	private static Boolean adEnable = true;

	/**
	 * Being static, speaker and client are shared with any later instance; a null client means no
	 * P2P session is open.
	 */
	private static Speaker speaker = null;
	private static Client client = null;

	private String deviceID;
	private String uid;
	private String password;
	/**
	 * Counts heartbeat failures since the last successful reply.
	 */
	private int heartbeatErr;
	/**
	 * While true, FeedData drops every frame, so nothing is drawn or decoded into a destroyed
	 * surface.
	 */
	private Boolean isSurfaceReleased;
	private static Context context;
	private AdView mAdView;

	private Surface surface;
	private SurfaceHolder surfaceHolder;
	private MediaCodec decoder = null;
	private ByteBuffer[] inputBuffers = null;
	private ByteBuffer[] outputBuffers = null;
	private MediaCodec.BufferInfo info = null;
	/**
	 * Wall-clock base, set when the decoder starts, for input timestamps and output pacing.
	 */
	private long startMs;
	/**
	 * Once set, FeedData still records frames but no longer feeds or drains the decoder.
	 */
	private boolean isEOS = false;

	/**
	 * rHeartBeat reposts itself on hHeartBeat, so a single post starts a cycle that lasts until
	 * removeCallbacks.
	 */
	private Runnable rHeartBeat = null;
	private Handler hHeartBeat = null;

	private Chronometer chronometer = null;

	/**
	 * rDisplay hides the controls; RefreshButton reschedules it 6 s ahead.
	 */
	private Runnable rDisplay = null;
	private Handler hDisplay = null;
	private Runnable rConnecting = null;
	private Handler hConnecting = null;

	private Boolean isRecording = false;
	private Boolean isMute = false;

	/**
	 * Non-null only while recording; FeedData writes H.264 frames into it, and the speaker is
	 * given the same object.
	 */
	private MP4 mp4 = null;

	/**
	 * Takes string resource ids and shows a one-button dialog whose button also finishes the
	 * activity; nothing is shown once the activity is finishing.
	 */
	private void DisplayDialog(int title, int msg, int button) {
		if (!isFinishing()) {
			new AlertDialog.Builder(DisplayVideo.this)
					.setTitle(getResources().getString(title))
					.setMessage(getResources().getString(msg))
					.setPositiveButton(getResources().getString(button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).show();
		}
	}

	/**
	 * Closes the P2P client, stops the heartbeat, clears the failure count and schedules the next
	 * uid request after waitingInterval, so the session drops back to polling and the connecting
	 * message reappears.
	 */
	private void BackToConnecting() {
		if (client != null) {
			client.StopClient();
			client = null;
		}

		hHeartBeat.removeCallbacks(rHeartBeat);
		heartbeatErr = 0;

		hConnecting.postDelayed(rConnecting, waitingInterval);
		state = STATE_CONNECTING;
		RefreshButton();
	}

	/**
	 * Reply codes in arg1: -3 no network, -1 and -2 failures that are retried, 0 success with a
	 * JSONObject in obj; any other code on the settings request opens a retry dialog.
	 */
	private final Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after finish() are dropped.
			if (isFinishing())
				return;

			// -3: no network available
			if (msg.arg1 == -3) {
				new AlertDialog.Builder(DisplayVideo.this)
						.setTitle(
								getResources().getString(R.string.warnning))
						.setMessage(
								getResources()
										.getString(R.string.enable_wifi))
						.setPositiveButton(
								getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										((Activity) context).finish();
									}
								}).show();
				return;
			}

			switch (msg.what) {
			case MESSAGE_CREATE_DEVICE_ID: {
				if (msg.arg1 == -1
						|| msg.arg1 == -2) {
					// Retries after 2 s, posted so that this handler's thread goes on with other
					// messages in the meantime.
					httpHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new HttpConn(httpHandler, MESSAGE_CREATE_DEVICE_ID, "", 1);
						}
					}, 2000);
					break;
				}

				// Example of the clamping: a client_heartbeat of "5000" becomes 10000 ms, "900000"
				// becomes 600000 ms; client_waiting "200" becomes 1000 ms.
				if (msg.arg1 == 0) {
					JSONObject json = (JSONObject) msg.obj;
					if (json != null) {
						try {
							String clientHeartbeat = json
									.getString("client_heartbeat");
							heartBeatInterval = Integer
									.parseInt(clientHeartbeat);
							if (heartBeatInterval < 10000)
								heartBeatInterval = 10000;
							if (heartBeatInterval > 600000)
								heartBeatInterval = 600000;

							String clientWaiting = json
									.getString("client_waiting");
							waitingInterval = Integer.parseInt(clientWaiting);
							if (waitingInterval < 1000)
								waitingInterval = 1000;
							if (waitingInterval > 60000)
								waitingInterval = 60000;

							String adEnableStr = json.getString("ad_enable");
							adEnable = Boolean.parseBoolean(adEnableStr);
							// The ad is created only once; turning ads off destroys an existing
							// view but keeps the reference, and the lifecycle methods then skip it
							// through adEnable.
							if (adEnable) {
								if (mAdView == null) {
									mAdView = MiscFunc.CreateAd((Activity) context);
									findViewById(R.id.ad_view).requestLayout();
								}
							} else {
								if (mAdView != null)
									mAdView.destroy();
							}

							String currentVersionCode = json
									.getString("current_version_code");
							String obsoleteVersionCode = json
									.getString("obsolete_version_code");
							UpdateManager.CheckUpdate(context,
									Integer.parseInt(currentVersionCode),
									Integer.parseInt(obsoleteVersionCode));

							// The id from the server replaces the stored one only when they
							// differ.
							String cameraDeviceID = json.getString("id");
							if (!cameraDeviceID
									.equals(KeyStore.GetDeviceID()))
								KeyStore.SetDeviceID(cameraDeviceID);

							// Next link of the chain: ask for the camera's uid under the device id
							// from the intent.
							new HttpConn(httpHandler,
									MESSAGE_GET_DEVICE_UID_RESULT, deviceID,
									6);
						} catch (JSONException e) {
							// A missing key ends parsing here, so no uid request is sent and the
							// chain stops.
							e.printStackTrace();
						}
					}
					break;
				}

				// Reached for any arg1 other than -3, -2, -1 and 0; Retry sends the settings
				// request again and Cancel closes the activity.
				if (!isFinishing()) {
					new AlertDialog.Builder(context)
							.setTitle(
									getResources().getString(
											R.string.error))
							.setMessage(
									getResources().getString(
											R.string.no_connection))
							.setPositiveButton(
									getResources().getString(R.string.retry),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											new HttpConn(
													httpHandler,
													MESSAGE_CREATE_DEVICE_ID,
													"",
													1);
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									getResources().getString(
											R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											((Activity) context).finish();
										}
									}).show();
				}
				break;
			}

			case MESSAGE_GET_DEVICE_UID_RESULT: {
				// rConnecting asks for the uid again after 2 s.
				if (msg.arg1 == -1
						|| msg.arg1 == -2) {
					// rConnecting asks for the uid again after 2 s.
					hConnecting.postDelayed(rConnecting, 2000);
					break;
				}

				JSONObject json = (JSONObject) msg.obj;
				// A null body does nothing and schedules no retry.
				if (json != null) {
					try {
						uid = json.getString("uid");

						// "-2": invalid device id, "-1": camera not online yet
						if (uid.equals("-2")) {
							DisplayDialog(R.string.error,
									R.string.invalid_device_id, R.string.ok);
						} else if (uid.equals("-1")) {
							hConnecting.postDelayed(rConnecting,
									waitingInterval);
						} else if (uid
								.length() == 100) {
							uid = MiscFunc.DUID(uid);
							// Drops any pending uid poll so that no second request follows the
							// connection.
							hConnecting.removeCallbacks(rConnecting);

							// The existing client is kept if there is one, and the heartbeat cycle
							// starts only together with a new client.
							if (client == null) {
								client = new Client(
										(DisplayVideo) context,
										p2pHandler, uid, password,
										speaker);
								hHeartBeat.postDelayed(rHeartBeat,
										heartBeatInterval);

								state = STATE_CONNECTED;
								RefreshButton();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}

			case MESSAGE_HEARTBEAT_RESULT: {
				if (msg.arg1 == -1
						|| msg.arg1 == -2) {
					// Three failed heartbeats in a row drop back to polling for the uid 2 s after
					// the third; any successful reply resets the count.
					heartbeatErr++;
					// The checks are separate runnables, so BackToConnecting's
					// removeCallbacks(rHeartBeat) leaves them pending; they do nothing afterwards
					// because it resets the count to zero.
					hHeartBeat.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (heartbeatErr >= 3) {
								BackToConnecting();
							}
						}
					}, 2000);
					break;
				}

				heartbeatErr = 0;

				JSONObject json = (JSONObject) msg.obj;
				if (json != null) {
					try {
						// A live flag of "0" ends the session and polls for the uid again; the
						// break leaves the switch, so the killed flag is not read.
						String is_live = json.getString("is_live");

						if (is_live.equals("0")) {
							BackToConnecting();
							break;
						}

						String is_kill = json.getString("killed");
						// A killed flag of "true" closes the activity.
						if (is_kill.equals("true")) {
							finish();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			}
		}
	};

	/**
	 * Handles messages from the Client it is passed to, plus MESSAGE_REFRESH_CODEC_UI, which
	 * FeedData sends to itself so that the codec label and toast are updated from this handler.
	 */
	private final Handler p2pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;

			switch (msg.what) {
			case MESSAGE_WRONG_PASSWORD: {
				if (!isFinishing()) {
					// A wrong password leaves no way to continue: the dialog's only button
					// finishes the activity.
					new AlertDialog.Builder(DisplayVideo.this)
							.setTitle(
									getResources().getString(R.string.warnning))
							.setMessage(
									getResources().getString(
											R.string.password_error))
							.setPositiveButton(
									getResources().getString(R.string.error),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											finish();
										}
									}).show();
				}
				break;
			}

			case MESSAGE_P2P_STATE_CONNECTING: {
				state = STATE_CONNECTING;
				RefreshButton();
				break;
			}

			case MESSAGE_P2P_STATE_CONNECTED: {
				state = STATE_CONNECTED;
				RefreshButton();

				// In debug viewer mode with codec 0, recording starts on its own 3 s after
				// connecting, through the same click path as the button.
				if (MyApp.IsDebugViewer() && MyApp.GetCodec() == 0) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.record)
									.performClick();
						}
					}, 3000);
				}
				break;
			}

			case MESSAGE_REFRESH_CODEC_UI: {
				// Codec 1 cannot be recorded (onClick refuses recording for any codec other than
				// 0), so an active recording is stopped before the label switches.
				if (MyApp.GetCodec() == 1) {
					if (isRecording)
						StopRecord();
					Toast.makeText(context,
							getResources().getString(R.string.turn_to_mjpeg),
							Toast.LENGTH_LONG).show();
					((TextView) findViewById(R.id.codec))
							.setText(getResources().getString(R.string.codec)
									+ ":"
									+ getResources().getString(
											R.string.codec_mjpeg));
				} else {
					Toast.makeText(context,
							getResources().getString(R.string.turn_to_h264),
							Toast.LENGTH_LONG).show();
					((TextView) findViewById(R.id.codec))
							.setText(getResources().getString(R.string.codec)
									+ ":"
									+ getResources().getString(
											R.string.codec_h264));
				}

				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets per-instance state; the static state and speaker are set again here for the new
		// instance.
		heartbeatErr = 0;
		isSurfaceReleased = false;
		context = this;
		speaker = new Speaker();

		state = STATE_CONNECTING;

		// Keeps the screen on while the stream is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.display_video);
		SetUI(true);

		// For any codec other than 0 the record controls start hidden.
		if (MyApp.GetCodec() != 0) {
			findViewById(R.id.record).setVisibility(View.INVISIBLE);
			findViewById(R.id.record_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.record).requestLayout();
		}

		FucUtil.wakeUpAndUnlock(this);

		// The controls hide on their own 6 s after start unless a touch or click reschedules them.
		hDisplay = new Handler();
		rDisplay = new Runnable() {
			@Override
			public void run() {
				SetUI(false);
			}
		};
		hDisplay.postDelayed(rDisplay, 6000);

		hConnecting = new Handler();
		rConnecting = new Runnable() {
			@Override
			public void run() {
				// Polls for the uid; reposted by BackToConnecting, by uid failures and by the
				// camera-not-online reply.
				new HttpConn(httpHandler, MESSAGE_GET_DEVICE_UID_RESULT,
						deviceID, 6);
			}
		};

		hHeartBeat = new Handler();
		rHeartBeat = new Runnable() {
			@Override
			public void run() {
				// The request is sent before the repost, and the interval is read each time, so a
				// new heartBeatInterval applies from the next cycle.
				new HttpConn(httpHandler, MESSAGE_HEARTBEAT_RESULT, deviceID,
						5);
				hHeartBeat.postDelayed(rHeartBeat, heartBeatInterval);
			}
		};

		findViewById(R.id.quit_display).setOnClickListener(this);
		findViewById(R.id.focus).setOnClickListener(this);
		findViewById(R.id.flash_light).setOnClickListener(this);
		findViewById(R.id.speaker).setOnClickListener(this);
		findViewById(R.id.record).setOnClickListener(this);

		SurfaceView sv = findViewById(R.id.surface);
		surfaceHolder = sv.getHolder();
		surface = surfaceHolder.getSurface();

		// The surface callbacks drive the session: surfaceChanged starts the HTTP chain and
		// surfaceDestroyed tears everything down. surfaceChanged can run more than once; each run
		// restarts the chain, and the client null check in the uid branch keeps a second client
		// from being made.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Set first so that FeedData stops touching the surface and decoder before they
				// are torn down.
				isSurfaceReleased = true;

				if (isRecording)
					StopRecord();

				hConnecting.removeCallbacks(rConnecting);
				hHeartBeat.removeCallbacks(rHeartBeat);
				if (client != null) {
					client.StopClient();
					client = null;
				}

				// Only codec 0 uses a decoder.
				if (MyApp.GetCodec() == 0)
					CloseDecoder();

				speaker.Close();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// A surface that comes back after surfaceDestroyed takes frames again, and a new
				// speaker, muted as the button shows, stands in for the closed one.
				if (isSurfaceReleased) {
					isSurfaceReleased = false;
					speaker = new Speaker();
					speaker.SetMute(isMute);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				new HttpConn(httpHandler, MESSAGE_CREATE_DEVICE_ID, "",
						1);
			}

		});
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Read after the callbacks are registered; that works because the callbacks only run after
		// onCreate returns, and the first request sends an empty id anyway.
		deviceID = getIntent().getStringExtra("device id");
		password = getIntent().getStringExtra("password");

		((TextView) findViewById(R.id.client_state)).setText(getResources()
				.getString(R.string.from_device_id) + deviceID);
		((TextView) findViewById(R.id.msg)).setText(getResources().getString(
				R.string.try_connecting) + deviceID);

		if (MyApp.GetCodec() != 0) {
			((TextView) findViewById(R.id.codec)).setText(getResources()
					.getString(R.string.codec)
					+ ":"
					+ getResources().getString(R.string.codec_mjpeg));
		} else {
			((TextView) findViewById(R.id.codec)).setText(getResources()
					.getString(R.string.codec)
					+ ":"
					+ getResources().getString(R.string.codec_h264));
		}

		chronometer = findViewById(R.id.chronometer);
		chronometer.setVisibility(View.INVISIBLE);
		// Shows the elapsed recording time after the prefix "REC ".
		chronometer.setFormat("REC %s");
	}

	@Override
	public void onClick(View v) {
		// Most buttons call RefreshButton first so that the controls stay up for another 6 s after
		// a press.
		switch (v.getId()) {
		case R.id.focus:
			RefreshButton();
			// Focus and flash light are static calls on Client, sent only while a session exists.
			if (client != null)
				Client.Focus();
			break;
		case R.id.quit_display:
			finish();
			break;
		case R.id.flash_light:
			RefreshButton();
			if (client != null)
				Client.turnOnFlashLight();
			break;
		case R.id.speaker:
			RefreshButton();
			// isMute is also applied to the new Speaker that surfaceCreated makes, so the setting
			// survives a surface restart.
			if (isMute) {
				( (ImageButton) findViewById(R.id.speaker))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.speaker));
				speaker.SetMute(false);

				isMute = false;
			} else {
				( (ImageButton) findViewById(R.id.speaker))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.mute));
				speaker.SetMute(true);

				isMute = true;
			}

			break;
		case R.id.record:
			// Recording works only with codec 0; for any other codec an error dialog appears and
			// nothing else changes.
			if (MyApp.GetCodec() != 0) {
				if (isFinishing())
					break;

				new AlertDialog.Builder(context)
						.setTitle(getResources().getString(R.string.error))
						.setMessage(
								getResources().getString(
										R.string.record_not_support))
						.setNegativeButton(
								getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();

				break;
			}

			RefreshButton();

			if (isRecording) {
				StopRecord();
			} else
				StartRecord();

			break;
		}
	}

	/**
	 * Each recording gets a new MP4 that FeedData and the speaker both write into, and the
	 * chronometer counts from this moment; a second call while recording does nothing.
	 */
	private void StartRecord() {
		if (!isRecording) {
			mp4 = new MP4();
			speaker.EnableMP4Record(mp4);
			isRecording = true;

			((ImageButton) findViewById(R.id.record)).setImageDrawable(getResources().getDrawable(
					R.drawable.recording));

			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
			chronometer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The speaker is detached and the field cleared as the MP4 is stopped, so FeedData's null
	 * check skips later frames; the toast uses the application context and shows the path from
	 * KeyStore.
	 */
	private void StopRecord() {
		if (isRecording) {
			chronometer.stop();
			chronometer.setVisibility(View.INVISIBLE);

			((ImageButton) findViewById(R.id.record)).setImageDrawable(getResources().getDrawable(
					R.drawable.record));

			speaker.EnableMP4Record(null);
			mp4.Stop();
			mp4 = null;
			isRecording = false;

			Toast.makeText(MyApp.getAppContext(),
					MyApp.getAppContext().getResources()
							.getString(R.string.file_save)
							+ KeyStore.GetMP4FilePath(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The header views and quit button always follow isShow. The connecting message shows only in
	 * STATE_CONNECTING, and then the control buttons stay hidden even when isShow is true.
	 * Example: connected with isShow false hides everything; connecting with isShow true shows the
	 * header and message but no controls.
	 */
	private void SetUI(Boolean isShow) {
		int visibility = View.INVISIBLE;
		
		if (isShow)
			visibility = View.VISIBLE;
		
		findViewById(R.id.client_state).setVisibility(visibility);
		findViewById(R.id.codec).setVisibility(visibility);
		findViewById(R.id.quit_display).setVisibility(visibility);
		findViewById(R.id.quit_display_text).setVisibility(visibility);

		if (state == STATE_CONNECTING) {
			findViewById(R.id.msg).setVisibility(View.VISIBLE);
			visibility = View.INVISIBLE;
		} else {
			findViewById(R.id.msg).setVisibility(View.INVISIBLE);
		}
		
		findViewById(R.id.focus).setVisibility(visibility);
		findViewById(R.id.focus_text).setVisibility(visibility);
		findViewById(R.id.flash_light).setVisibility(visibility);
		findViewById(R.id.flash_light_text).setVisibility(visibility);
		findViewById(R.id.speaker).setVisibility(visibility);
		findViewById(R.id.speaker_text).setVisibility(visibility);
		findViewById(R.id.record).setVisibility(visibility);
		findViewById(R.id.record_text).setVisibility(visibility);
		
		findViewById(R.id.focus).requestLayout();
	}

	/**
	 * Shows the controls and restarts the 6 s hide timer by replacing any pending rDisplay.
	 */
	private void RefreshButton() {
		SetUI(true);
		hDisplay.removeCallbacks(rDisplay);
		hDisplay.postDelayed(rDisplay, 6000);
	}

	/**
	 * Any finger down counts as interaction; true is returned for every event, so all touch events
	 * are consumed here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			RefreshButton();
			break;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Ad lifecycle calls run only when ads are enabled and the view was created.
		if (adEnable && mAdView!= null) {
            mAdView.resume();
        }
	}

	@Override
    protected void onPause() {
        if (adEnable && mAdView!= null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adEnable && mAdView!= null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

	/**
	 * Creates, configures and starts an AVC decoder only when none exists. Decoded frames go
	 * straight to the activity's surface, and startMs is reset so that timestamps restart from
	 * zero.
	 */
	@SuppressLint("NewApi")
	private void InitDecoder(int width, int height) {
		try {
			if (decoder == null) {
				MediaFormat mediaFormat = MediaFormat.createVideoFormat(
						MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
				String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

				if (mime.startsWith("video/")) {
					decoder = MediaCodec.createDecoderByType(mime);

					decoder.configure(mediaFormat, surface, null, 0);
				}

				if (decoder != null) {
					startMs = System.currentTimeMillis();

					info = new MediaCodec.BufferInfo();
					decoder.start();
					inputBuffers = decoder.getInputBuffers();
					outputBuffers = decoder.getOutputBuffers();
				}
			}

		} catch (Throwable t) {
			// Any failure, including checked codec exceptions, propagates unchanged to the caller
			// of FeedData.
			throw sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions from the codec without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@SuppressLint("NewApi")
	private void CloseDecoder() {
		if (decoder != null) {
			decoder.stop();
			decoder.release();
			decoder = null;
		}
	}

	@SuppressLint("NewApi")
	public void FeedData(byte[] streamData, int len, int codec_id, int width, int height) {

		if (isSurfaceReleased)
			return;

		if (codec_id != MyApp.GetCodec()) {
			if (codec_id == 0) {
				if (MyApp.IsH264Support())
					InitDecoder(width, height);
				else
					Client.ChangeCodec();
			} else {
				CloseDecoder();
			}

			MyApp.SetCodec(codec_id);
			p2pHandler.obtainMessage(MESSAGE_REFRESH_CODEC_UI).sendToTarget();
		}

		if (MyApp.GetCodec() == 0) {
			if (decoder == null)
				InitDecoder(width, height);

			// mp4 is read once, so the null check and the write use the same reference even if
			// StopRecord clears the field in between.
			MP4 recorder = mp4;
			if (recorder != null)
				recorder.WriteVideoData(streamData, len);

			if (isEOS)
				return;

			ByteBuffer buffer;
			// Waits at most 1000 µs for an input slot; if none is free, this frame is not decoded,
			// although it was already recorded.
			int inIndex = decoder.dequeueInputBuffer(1000);
			if (inIndex >= 0) {
				buffer = inputBuffers[inIndex];
				buffer.clear();

				buffer.put(streamData, 0, len);

				if (len < 0) {
					// End Of Stream : MediaCodec.BUFFER_FLAG_END_OF_STREAM
					decoder.queueInputBuffer(inIndex, 0, 0, 0,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					isEOS = true;
				} else {
					// Microseconds since the decoder started: a frame arriving 40 ms after startMs
					// gets timestamp 40000.
					long timestamp = (System.currentTimeMillis() - startMs) * 1000;
					decoder.queueInputBuffer(inIndex, 0, len, timestamp, 0);
				}
			}

			// Waits up to 100000 µs (100 ms) for one decoded frame, so at most one output buffer
			// is handled per input frame.
			int outIndex = decoder.dequeueOutputBuffer(info, 100000);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				outputBuffers = decoder.getOutputBuffers();
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				// Subsequent data will conform to new format.
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			default:
				// Wait for the presentation time, then release buffer
				// and render

				while (info.presentationTimeUs / 1000 > System
						.currentTimeMillis() - startMs) {
					FucUtil.SleepMS(10);
				}

				decoder.releaseOutputBuffer(outIndex, true);
				break;
			}

			// All decoded frames have been rendered, we can stop playing
			// now
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

			}
		} else {
			// For any codec other than 0, each frame is decoded as a still image and stretched
			// over the full screen size. A frame that fails to decode still posts the canvas
			// unchanged, and exceptions here are only logged.
			if (decoder != null)
				CloseDecoder();

			try
			{
				Canvas canvas = surface.lockCanvas(null);

				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				int scrWidth = wm.getDefaultDisplay().getWidth();
				int scrHeight = wm.getDefaultDisplay().getHeight();

				Bitmap frame = BitmapFactory.decodeByteArray(streamData, 0, len);

				if (frame != null) {
					RectF rectF = new RectF(0, 0, scrWidth, scrHeight);
					canvas.drawBitmap(frame, null, rectF, null);
				}

				surface.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
