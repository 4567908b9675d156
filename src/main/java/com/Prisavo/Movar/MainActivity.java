/*
 * Hosts the Unity player, keeps the screen on, and runs a ComWireLite link on the music stream
 * while a Bluetooth headset is connected. A headset-state receiver, registered in onResume and
 * unregistered in onPause, turns SCO on and posts a start 8000 ms later, or stops the link on
 * disconnect. The static bt_connected flag is shared by start, stop, the one-second follow-up
 * timer and get_BT_connected, so each start or stop takes effect once per connection. It also
 * exposes accelerometer readings and forwards playback calls to PlayMp3, and onDestroy restores
 * the music volume captured in onCreate.
 */
package com.Prisavo.Movar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import tortenia.com.GPLib.ComWireLiteWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends UnityPlayerActivity implements SensorEventListener {
	/**
	 * Set only by StartComWireLite and cleared by StopComWireLite or onResume; a second start or
	 * stop while already in that state does nothing.
	 */
	public static boolean bt_connected = false;
	private ComWireLiteWrapper m_ComWireLite;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Set first in onCreate because PlayMp3's constructor reads it to query the media store.
	 */
	public static Activity activity;
	AudioManager audio;
	/**
	 * Music-stream volume at creation, written back in onDestroy to undo the maximum volume forced
	 * while connected.
	 */
	int record_volum;
	int max_volum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// to avoid device go to sleep
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
		record_volum = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		max_volum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		m_ComWireLite = new ComWireLiteWrapper();
		// A second handle to the same audio service; StartComWireLite adjusts routing through this
		// one.
		audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		// Must follow the assignment of activity, since construction immediately searches the
		// media store through it.
		vPlayMp3 = new PlayMp3();

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("unity", "onStart");

	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		Log.d("unity", "onResume");

		// bluetooth
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Cleared on every resume because onPause has already stopped the link.
		bt_connected = false;
		IntentFilter filter = new IntentFilter(
				BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		// The receiver is registered before the null-adapter check, so onPause still has a
		// registration to remove after finish().
		this.registerReceiver(mReceiver, filter);
		if (bluetoothAdapter == null) {
			finish();
			return;
		}
		// A headset connected before resume sends no new broadcast, so the link starts at once
		// without the SCO delay.
		if (bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothAdapter.STATE_CONNECTED) {
			StartComWireLite();
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();

		Log.d("unity", "onPause");

		// bluetooth
		this.unregisterReceiver(mReceiver);
		// Cancels a pending delayed start so it cannot run after the activity is paused.
		m_Handler.removeCallbacks(m_StartComWireLite);
		StopComWireLite();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("unity", "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, record_volum, 0);
	}

	final Boolean DevelopMode = false;
	/**
	 * Only connected and disconnected states act; intermediate states, and the -1 default when the
	 * extra is missing, are ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
					.equals(action)) {
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

				// The start is posted 8000 ms later instead of waiting for the SCO broadcast;
				// StartComWireLite then turns SCO off again and sets the mode back to normal.
				if (BluetoothHeadset.STATE_CONNECTED == state) {
					audio.setBluetoothScoOn(true); // 打开SCO
					audio.startBluetoothSco(); // 蓝牙SCO连接建立 需要时间 连接建立后会发出
												// ACTION_SCO_AUDIO_STATE_CHANGED消息
					m_Handler.postDelayed(m_StartComWireLite, 8000);
				} else if (BluetoothHeadset.STATE_DISCONNECTED == state) {
					StopComWireLite();
				}
			}
		}
	};

	private AudioManager audioManager;
	/**
	 * Created during construction on the main thread, so the posted start runs on the main thread.
	 */
	private final Handler m_Handler = new Handler();
	private final Runnable m_StartComWireLite = new Runnable() {
		public void run() {
			StartComWireLite();
		}
	};

	/**
	 * Configures sample rate and stream before starting the link, sets tone and bit modes after,
	 * moves audio routing to normal with SCO off and the music stream at maximum, then starts
	 * transmit. The flag is set before the opening burst so the one-second timer sees the link as
	 * up; a stop within that second makes the timer skip its send.
	 */
	void StartComWireLite() {
		if (bt_connected == false) {
			m_ComWireLite.SetSampleRate(48000);
			m_ComWireLite.SetStreamType(AudioManager.STREAM_MUSIC);
			m_ComWireLite.StartComWireLite();
			m_ComWireLite.SetUnitToneMode(ComWireLiteWrapper.E_ComWireLiteToneMode.eComWireLiteToneMode_2XSpeed.getVal());
			m_ComWireLite.SetBitMode(ComWireLiteWrapper.E_ComWireLiteBitMode.eComWireLiteBitMode_16Bit.getVal());
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					AudioManager.FLAG_PLAY_SOUND);

			m_ComWireLite.StartComWireLiteTx();
			bt_connected = true;
			write_open_command();
			// A daemon timer fires once after 1000 ms; each start creates its own.
			new Timer(true).schedule(new SendOpenCommandTimer(), 1000);
		}
	}

	/**
	 * Runs on the timer's thread and reads the static flag at firing time.
	 */
	public class SendOpenCommandTimer extends TimerTask {
		public void run() {
			if (bt_connected == true) {
				int pi32CommandArray[] = { 0x3F80 };
				m_ComWireLite
						.SendCommand(pi32CommandArray, pi32CommandArray.length);
			}
		}
	}

	/**
	 * Transmit is stopped before the link itself; a disconnect broadcast followed by onPause calls
	 * this twice, and the second call does nothing.
	 */
	void StopComWireLite() {
		if (bt_connected == true) {
			m_ComWireLite.StopComWireLiteTx();
			bt_connected = false;
			m_ComWireLite.StopComWireLite();
		}
	}

	///////////////////////////////////////////////////jni for unity
	///////////////////////////////////////////////////////////
	public boolean get_BT_connected() {
		// While connected, each query also resets the music stream to maximum if it was changed,
		// with flag 0 so no volume UI appears.
		if (bt_connected == true){
			if (max_volum != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, max_volum, 0);
			}
		}

		return bt_connected;
	}

	/**
	 * Sends one command word as a one-element array.
	 */
	public void write(int cmd) {
		int pi32CommandArray[] = { cmd };
		m_ComWireLite.SendCommand(pi32CommandArray, pi32CommandArray.length);
	}

	public void write_open_command() {
		// Three repeats of the same seven-value sequence, 21 words sent in a single call.
		int pi32CommandArray[] = { 14208, 14464, 14464, 14720, 14720, 16256,
				16256, 14208, 14464, 14464, 14720, 14720, 16256, 16256, 14208,
				14464, 14464, 14720, 14720, 16256, 16256
		};
		m_ComWireLite.SendCommand(pi32CommandArray, pi32CommandArray.length);
	}

	// sensor-----------------------------------------------------
	public SensorManager mSensorMgr = null;
	Sensor mSensor = null;
	public float mGX = 0.0f, mGY = 0.0f, mGZ = 0.0f;

	/**
	 * The listener stays registered across pause until destroy_sensor is called.
	 */
	public void init_sensor() {
		mSensorMgr = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorMgr.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Returns the sign-flipped X reading, e.g. 9.8 becomes -9.8; Y is flipped the same way and Z
	 * is not.
	 */
	public float get_GX() {
		return 0.0f - mGX;
	}

	public float get_GY() {
		return 0.0f - mGY;
	}

	public float get_GZ() {
		return mGZ;
	}

	public void test_print() {
		Log.d("unity", "GX=" + mGX + " GY=" + mGY + " GZ=" + mGZ);
	}

	/**
	 * The null check makes repeated calls harmless, and clearing the fields lets init_sensor
	 * register again.
	 */
	public void destroy_sensor() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this);
			mSensorMgr = null;
			mSensor = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Axes are stored as delivered, with no filtering or unit change.
		mGX = event.values[0];
		mGY = event.values[1];
		mGZ = event.values[2];
	}

	/**
	 * Each Random* method below forwards directly to PlayMp3 without logic of its own.
	 */
	PlayMp3 vPlayMp3;

	public boolean RandomPlayMP3Init() {
		return vPlayMp3.start();
	}

	public boolean RandomPlayMP3() {
		return vPlayMp3.play();
	}

	public void RandomPlayNumber(int num) {
		vPlayMp3.PlayNumber(num);
	}

	public void RandomPauseMP3() {
		vPlayMp3.pause();
	}

	public void RandomResumeMP3() {
		vPlayMp3.resume();
	}

	public void RandomStopMP3() {
		vPlayMp3.stop();
	}

	public void RandomPageUp() {
		vPlayMp3.page_up();
	}

	public void RandomPageDown() {
		vPlayMp3.page_down();
	}

	public String RandomGetPath() {
		return vPlayMp3.GetPath();
	}

	public String RandomGetPath2(int n) {
		return vPlayMp3.GetPath2(n);
	}

	public void RandomMP3SetValume(float val) {
		vPlayMp3.SetValume(val);
	}

	public String GetMp3Name() {
		return vPlayMp3.GetName();
	}

	public String GetName2(int num) {
		return vPlayMp3.GetName2(num);
	}

	public int GetSongNumber() {
		return vPlayMp3.GetSongNumber();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	public void show_dialog(Activity currentActivity) {
		// Builds the dialog on the given activity's UI thread; YES kills this process at once
		// without finishing activities, and CANCEL only dismisses.
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
				builder.setTitle("Warning!");
				builder.setMessage("Leave the game?");
				builder.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
				builder.setNegativeButton("CANCEL",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}
}
