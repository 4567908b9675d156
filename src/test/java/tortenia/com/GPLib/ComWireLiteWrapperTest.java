/*
 * Exercises ComWireLiteWrapper directly: decoding tones heard on the shadow microphone, volume
 * calibration on the music stream, and refusal to work before StartComWireLite. Every status the
 * wrapper reports goes through the DisplayCommandValueHelper into reports as a value and status
 * pair; Reported filters it and tests wait on it with Robot.Await. The test plays both sides.
 * ShadowAudioRecord.setSource feeds the wrapper's recorder with tones made by a Robot's codec. For
 * calibration, a Robot subclass answers by calling the wrapper's CommandDecoded as though the
 * answer had been heard.
 */
package tortenia.com.GPLib;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tortenia.com.GPLib.ComWireLiteWrapper.eComWiteLiteStatus;

/** The wrapper as its caller uses it, with the robot played by the test. */
@RunWith(RobolectricTestRunner.class)
public class ComWireLiteWrapperTest {
	private final ComWireLiteWrapper wrapper = new ComWireLiteWrapper();
	/**
	 * Copy-on-write because reports are added from the wrapper's threads while the test thread
	 * reads them.
	 */
	private final List<int[]> reports = new CopyOnWriteArrayList<int[]>();
	private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.AUDIO_SERVICE);

	@Before
	public void Start() {
		// Set before StartComWireLite, so reports from the start on reach the list.
		wrapper.SetDisplayCommandValueHelper(new ComWireLiteWrapper.DisplayCommandValueHelper() {
			@Override
			public void getCommand(int v, int status) {
				reports.add(new int[] { v, status });
			}
		});
		wrapper.StartComWireLite();
		wrapper.SetUnitToneMode(ComWireLiteWrapper.E_ComWireLiteToneMode.eComWireLiteToneMode_2XSpeed.getVal());
		wrapper.SetBitMode(ComWireLiteWrapper.E_ComWireLiteBitMode.eComWireLiteBitMode_16Bit.getVal());
	}

	@After
	public void Stop() throws InterruptedException {
		// Receiver and sender are stopped before the wrapper as a whole.
		wrapper.StopComWireLiteRx();
		wrapper.StopComWireLiteTx();
		wrapper.StopComWireLite();
		Thread.sleep(300); // the receiver and status threads end
	}

	/**
	 * Iterating a CopyOnWriteArrayList sees it as it was when iteration began, so each call
	 * returns a consistent snapshot in arrival order.
	 */
	private List<Integer> Reported(eComWiteLiteStatus status) {
		List<Integer> values = new ArrayList<Integer>();
		for (int[] report : reports) {
			if (report[1] == status.getVal()) {
				values.add(report[0]);
			}
		}
		return values;
	}

	/** A microphone that hears the given tones in reads of 500 samples, then silence; or nothing at all. */
	private AtomicInteger Microphone(short[] tones) {
		// Counts recorder reads, so a test can tell whether the wrapper is still reading.
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Position in tones, kept across reads so each read goes on where the last stopped.
			int at;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				// With no tones nothing is heard: 0 samples, and a yield so the reading loop gives
				// other threads a turn.
				if (tones == null) {
					Thread.yield();
					return 0;
				}
				// At most 500 samples per read; past the end the rest are zeros and n is still
				// returned, e.g. 1200 tones give 500, 500, then 200 tones plus 300 zeros.
				int n = Math.min(size, 500);
				for (int i = 0; i < n; i++) {
					buffer[offset + i] = at < tones.length ? tones[at++] : 0;
				}
				return n;
			}
		});
		return reads;
	}

	@Test
	public void commandsHeardOnTheMicrophoneReachTheHelper() throws Exception {
		Robot robot = new Robot();
		short[] first = robot.Speak(0x1234);
		// The 0x5555 tones are cut to half the length of first's tones, so that command is never
		// heard whole.
		short[] damaged = Arrays.copyOf(robot.Speak(0x5555), first.length / 2);
		short[] second = robot.Speak(0xBEEF);
		// copyOf pads first to the full length, then damaged and second are copied in after it.
		short[] tones = Arrays.copyOf(first, first.length + damaged.length + second.length);
		System.arraycopy(damaged, 0, tones, first.length, damaged.length);
		System.arraycopy(second, 0, tones, first.length + damaged.length, second.length);
		AtomicInteger reads = Microphone(tones);

		wrapper.StartComWireLiteRx();
		// Waits for a GetLost value of 1 and a GetEnergy report above 0, so decoding has gone past
		// the damaged part.
		Robot.Await(() -> Reported(eComWiteLiteStatus.eComWireLiteStatus_GetLost).contains(1)
				&& Reported(eComWiteLiteStatus.eComWireLiteStatus_GetEnergy).stream().anyMatch(e -> e > 0));
		// Only the two whole commands are decoded, in order; 0x5555 is absent.
		assertEquals(Arrays.asList(0x1234, 0xBEEF), Reported(eComWiteLiteStatus.eComWiteLiteStatus_DecodeCommand));

		wrapper.StopComWireLiteRx();
		Thread.sleep(300);
		// After 300 ms to settle, neither reads nor reports may grow over another 300 ms, so
		// stopping Rx halts both reading and reporting.
		int heard = reads.get(), reported = reports.size();
		Thread.sleep(300);
		assertEquals(heard, reads.get());
		assertEquals(reported, reports.size());
	}

	/**
	 * A robot that hears the phone only at the given volume: it answers each step with 255 - step and, if it checks, echoes
	 * the rest (0xFF 0xF0 0xFF 0xF0, then the check value). Returns what the wrapper threw at an answer.
	 */
	private AtomicReference<RuntimeException> RobotHearingAt(int volume, boolean checks) {
		Microphone(null); // the robot answers through the wrapper's CommandDecoded
		AtomicReference<RuntimeException> fault = new AtomicReference<RuntimeException>();
		// No reference is kept; the Robot works through its AudioTrack listener, hearing what the
		// wrapper plays during calibration.
		new Robot() {
			@Override
			public void CommandDecoded(int cmd) {
				// Steps 1 to 15 get 255 - step, e.g. 13 gets 242; any other value is echoed when
				// checks is true, else turned into -1 and dropped.
				int answer = cmd >= 1 && cmd <= 15 ? 255 - cmd : checks ? cmd : -1;
				// Answers only while the music volume is exactly the one this robot hears at, so
				// calibration can settle only on that level.
				if (answer >= 0 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume) {
					try {
						// The answer goes straight into the wrapper on the thread that wrote the
						// tones; a thrown RuntimeException is kept for the test instead of being
						// lost there.
						wrapper.CommandDecoded(answer);
					} catch (RuntimeException e) {
						fault.set(e);
					}
				}
			}
		};
		return fault;
	}

	@Test
	public void calibrationSetsTheVolumeTheRobotHearsBest() throws Exception {
		AtomicReference<RuntimeException> fault = RobotHearingAt(13, true);
		// Called with 12 and a robot that answers only at 13; success leaves the stream at 13 with
		// nothing thrown.
		wrapper.StartCalibrationVolume(audio, 12);
		Robot.Await(() -> Reported(eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessSuccess).size() == 1);
		assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNull(fault.get());
		Thread.sleep(100); // the calibration thread ends

		// a robot that hears only the top step
		RobotHearingAt(15, true);
		// With 14 and a robot that answers only at 15, this is the second success and the stream
		// ends at 15.
		wrapper.StartCalibrationVolume(audio, 14);
		Robot.Await(() -> Reported(eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessSuccess).size() == 2);
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void calibrationFailsWhenTheRobotDoesNotAnswer() throws Exception {
		// A silent microphone and no answering robot, so nothing answers the steps.
		Microphone(null);
		wrapper.StartCalibrationVolume(audio, 14);
		Robot.Await(() -> Reported(eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessFailed).size() == 1);
		Thread.sleep(100); // the calibration thread ends

		// it answers the steps but not the check
		RobotHearingAt(13, false);
		// Steps are answered but the check is not, so calibration fails and never reports success.
		wrapper.StartCalibrationVolume(audio, 12);
		Robot.Await(() -> Reported(eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessFailed).size() == 2);
		assertTrue(Reported(eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessSuccess).isEmpty());
	}

	@Test
	public void nothingIsSentOrDecodedBeforeStart() {
		// Undoes Start's StartComWireLite; the new Robot never goes through StartComWireLite
		// either.
		wrapper.StopComWireLite();
		Robot robot = new Robot();
		// Error codes are compared by the enum's ordinal.
		int notInit = ComWireLiteWrapper.eComWireLiteErrCode.COMWIRELITE_AUDIONOTINIT.ordinal();
		// SendCommand writes no frames before start, so Speak returns no tones.
		assertEquals(0, robot.Speak(0x1234).length);
		assertEquals(notInit, robot.SendCommand(new int[] { 0x1234 }, 1));
		assertEquals(notInit, robot.Decode(new short[100]));
	}
}
