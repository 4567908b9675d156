/*
 * Checks the activity's link to the robot over a Bluetooth headset, with the robot played by a
 * Robot that decodes every AudioTrack write into its heard list. A connected headset makes the
 * activity link, raise the music volume to its maximum and send OPEN_COMMAND then 0x3F80. The
 * connection comes either from the shadow adapter's profile state before launch or from a
 * connection-state broadcast. Pause unlinks and stops the writes. Since the tones arrive
 * asynchronously, the tests wait with Robot.Await, which polls every 10 ms for up to 1000 tries
 * and then asserts.
 */
package com.Prisavo.Movar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tortenia.com.GPLib.ComWireLiteWrapper;
import tortenia.com.GPLib.Robot;

/** The robot link over the Bluetooth headset, and game commands to the robot. */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
	/**
	 * Twenty-one tone values, the same seven-value run three times; the tests only compare them in
	 * order.
	 */
	private static final List<Integer> OPEN_COMMAND = Arrays.asList(14208, 14464, 14464, 14720, 14720, 16256,
			16256, 14208, 14464, 14464, 14720, 14720, 16256, 16256, 14208, 14464, 14464, 14720, 14720, 16256, 16256);
	private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Read once per test instance from the manager the activity changes, as the value the link
	 * must restore.
	 */
	private final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	/**
	 * Its constructor registers it as an AudioTrack listener, so it hears whatever the activity
	 * plays from then on.
	 */
	private final Robot robot = new Robot();

	/** Launches with a headset connected, and waits for the open command and the timer's 0x3F80. */
	private ActivityController<MainActivity> LaunchLinked() throws InterruptedException {
		// Set before setup, so the activity finds the headset already connected when it resumes.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
				BluetoothAdapter.STATE_CONNECTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// 22 values: the 21 open tones plus one timer value.
		Robot.Await(() -> robot.heard.size() >= OPEN_COMMAND.size() + 1);
		return controller;
	}

	@Test
	public void headsetAtResumeLinksAndSendsTheOpenCommand() throws Exception {
		// Starting well under the maximum shows that the link raised the volume.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		ActivityController<MainActivity> controller = LaunchLinked();
		MainActivity activity = controller.get();
		assertTrue(activity.get_BT_connected());
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		List<Integer> expected = new ArrayList<Integer>(OPEN_COMMAND);
		expected.add(0x3F80);
		// The exact sequence so far: the open command, then 0x3F80, nothing else.
		assertEquals(expected, robot.heard);

		// while linked, the link state puts a lowered music volume back to its maximum
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		assertTrue(activity.get_BT_connected());
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		controller.pause();
		assertFalse(activity.get_BT_connected());
		// The write count taken at pause must not change over 50 ms, so no tones reach the
		// AudioTrack once unlinked.
		int writes = robot.writes.get();
		Thread.sleep(50);
		assertEquals(writes, robot.writes.get());
	}

	@Test
	public void commandsLeaveAsTonesInBothBitModes() throws Exception {
		ActivityController<MainActivity> controller = LaunchLinked();
		MainActivity activity = controller.get();
		// Drops the open command heard during launch, so only this test's writes are compared.
		robot.heard.clear();
		activity.write(0x1234);
		activity.write(0xBEEF);
		activity.write_open_command();
		// Two plain commands followed by the 21 open tones.
		Robot.Await(() -> robot.heard.size() == 2 + OPEN_COMMAND.size());
		// Only the robot's own decoder is switched; 0x1A5 is then heard as 0xA5, its low eight
		// bits.
		robot.SetBitMode(ComWireLiteWrapper.E_ComWireLiteBitMode.eComWireLiteBitMode_8Bit.getVal());
		activity.write(0x1A5);
		Robot.Await(() -> robot.heard.size() == 3 + OPEN_COMMAND.size());
		List<Integer> expected = new ArrayList<Integer>(Arrays.asList(0x1234, 0xBEEF));
		expected.addAll(OPEN_COMMAND);
		expected.add(0xA5);
		assertEquals(expected, robot.heard);
		controller.pause();
	}

	@Test
	public void headsetBroadcastsLinkAndUnlink() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// No headset is connected at launch.
		assertFalse(activity.get_BT_connected());
		Intent connected = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED);
		activity.sendBroadcast(connected);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.get_BT_connected()); // the receiver returns at once, the link waits 8 s for SCO
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertFalse(activity.get_BT_connected()); // a pause drops the waiting link
		// After resume the same broadcast, given the full 8 s, does link.
		controller.resume();
		activity.sendBroadcast(connected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(activity.get_BT_connected());
		// Linking sends the open command and the timer value, 22 values in all.
		Robot.Await(() -> robot.heard.size() == OPEN_COMMAND.size() + 1);
		// Disconnection unlinks at once, with no wait on the looper's clock.
		activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.get_BT_connected());
		controller.pause();
	}

	@Test
	public void phoneWithoutBluetoothFinishes() {
		// With no adapter, the activity finishes during setup; the lifecycle is still run to
		// destroy.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}
}
