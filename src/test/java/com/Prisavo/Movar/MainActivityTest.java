/*
 * Drives MainActivity through Robolectric's lifecycle and checks it from the outside. It covers
 * the window flag and audio mode at start, the music volume put back at destroy, and accelerometer
 * readings with X and Y sign-flipped. It also covers MP3 listing from a fake MediaStore provider
 * with play, paging and moving on, and the two buttons of the leave dialog. Each test builds its
 * own activity with setup(), which runs create, start and resume. Anything the activity must find
 * at start, such as the provider and the ShadowMediaPlayer media info, is registered before setup.
 */
package com.Prisavo.Movar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.WindowManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The app as Android starts it; no headset is connected. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The test reads the activity's volume and mode changes through this manager, so the asserts
	 * rely on both sides seeing the same shadow audio state.
	 */
	private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.AUDIO_SERVICE);

	@Test
	public void startKeepsScreenOnAndEndPutsMusicVolumeBack() {
		// A known starting volume of 5 lets the last assert tell a restore apart from the 11 set
		// during the run.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// FLAG_KEEP_SCREEN_ON is one bit among the window flags; masking with it and comparing
		// with 0 checks only that bit.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertFalse(activity.get_BT_connected());
		// No provider is registered in this test, so the song list is empty.
		assertEquals(0, activity.GetSongNumber());
		activity.RandomPageDown(); // with no MP3s, paging does nothing
		activity.RandomPageUp();
		// Changed after start: the activity must put back the 5 it found, not keep 11.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
		// Lifecycle steps run in Android's order down to destroy, where the volume is put back.
		controller.pause().stop().destroy();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void tiltGivesTheAccelerometerWithXAndYNegated() {
		// The shadow SensorManager has no accelerometer until one is added below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor exists only after setup, so init_sensor is called by hand to let the activity
		// register for it.
		shadowOf(sensors).addSensor(accelerometer);
		activity.init_sensor();
		// Readings x=1.5, y=-2, z=9.8 go to every registered listener, which includes the activity
		// only if init_sensor registered it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 1.5f, -2f, 9.8f }).build());
		// Trace: x 1.5 becomes -1.5, y -2 becomes 2, and z 9.8 is kept as it is.
		assertEquals(-1.5f, activity.get_GX(), 0f);
		assertEquals(2f, activity.get_GY(), 0f);
		assertEquals(9.8f, activity.get_GZ(), 0f);
		activity.test_print();
		// The last unity log line carries the raw signs (1.5, -2.0), not the negated values the
		// getters return.
		assertEquals("GX=1.5 GY=-2.0 GZ=9.8", ShadowLog.getLogsForTag("unity").get(ShadowLog.getLogsForTag("unity").size() - 1).msg);
		activity.destroy_sensor();
		// hasListener checks by identity that destroy_sensor took the activity off the manager.
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	/** MediaStore as the phone serves it: music of several kinds, one name twice. */
	public static class MusicLibrary extends ContentProvider {
		/**
		 * Five rows, but only three distinct MP3 names: the WAV is not an MP3, and /music/a.mp3
		 * and /sd/a.mp3 share the name a.mp3.
		 */
		static final String[] PATHS = { "/music/b.mp3", "/music/a.mp3", "/music/notes.wav", "/sd/a.mp3", "/music/c.mp3" };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// One DATA column with the full path, returned in array order whatever the projection,
			// selection or sort order asks for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media.DATA });
			for (String path : PATHS) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		/**
		 * onCreate must return true for the provider to count as started; the other operations
		 * return neutral values.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void mp3sAreListedOnceAndPlayPageAndGoOn() {
		// Registered under MediaStore's authority, so MediaStore queries the activity makes are
		// answered by MusicLibrary.
		Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
		for (String path : MusicLibrary.PATHS) {
			// ShadowMediaPlayer needs media info for a data source before it can prepare it; each
			// path gets a 1000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three songs: the WAV is left out and a.mp3 is listed once despite two paths.
		assertEquals(3, activity.GetSongNumber());
		// Names are the file part of each path, kept in the provider's row order.
		assertEquals("b.mp3 a.mp3 c.mp3", activity.GetName2(0) + " " + activity.GetName2(1) + " " + activity.GetName2(2));
		assertEquals("/music/c.mp3", activity.RandomGetPath2(2));
		assertTrue(activity.RandomPlayMP3Init());
		// Playback starts with the first song, index 0.
		assertTrue(activity.RandomPlayMP3());
		// The player is read by reflection from the private field mediaPlayer of vPlayMp3, so
		// renaming that field breaks this test.
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(activity.vPlayMp3, "mediaPlayer"));
		assertEquals("b.mp3", activity.GetMp3Name());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// steps: a number past the end is ignored, paging wraps round both ways
		activity.RandomPlayNumber(2);
		// 3 equals the song count, one past the last index, so the song chosen by
		// RandomPlayNumber(2), c.mp3, stays current.
		activity.RandomPlayNumber(3);
		assertEquals("/music/c.mp3", activity.RandomGetPath());
		// Down from index 2 wraps to 0, b.mp3; the next line's up from 0 wraps back to 2.
		activity.RandomPageDown();
		assertEquals("/music/b.mp3", activity.RandomGetPath());
		activity.RandomPageUp();
		assertEquals("/music/c.mp3", activity.RandomGetPath());

		// a song that ends goes on to the next, with the volume on the right channel only
		activity.RandomMP3SetValume(0.8f);
		// 1100 ms passes the 1000 ms end of c.mp3; moving on from index 2 wraps to index 0, b.mp3,
		// on the same player.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("b.mp3", activity.GetMp3Name());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The 0.8 set before the song changed is still applied, to the right channel only.
		assertEquals(0f, player.getLeftVolume(), 0f);
		assertEquals(0.8f, player.getRightVolume(), 0f);

		// Pause, resume and stop each move the same shadow player into the matching state.
		activity.RandomPauseMP3();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		activity.RandomResumeMP3();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		activity.RandomStopMP3();
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
	}

	@Test
	public void leaveDialogEndsTheProcessOnYesAndClosesOnCancel() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity is passed as the dialog's context.
		activity.show_dialog(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
		// The click only posts work; idle runs what it queued on the main looper, such as the
		// dismissal, before the checks.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// ShadowProcess records killProcess instead of ending the JVM, so wasKilled can be
		// asserted and the run goes on.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity.show_dialog(activity);
		// A second dialog is shown, since the first was dismissed by Cancel.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
