package tortenia.com.GPLib;

import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The toy robot, played by the tests with its own copy of the codec: it hears the tones on the AudioTrack and speaks tones. */
public class Robot extends ComWireLiteWrapper implements ShadowAudioTrack.OnAudioDataWrittenListener {
	public final List<Integer> heard = new CopyOnWriteArrayList<Integer>();
	public final AtomicInteger writes = new AtomicInteger();
	private final ByteArrayOutputStream speech = new ByteArrayOutputStream();

	public Robot() {
		EnableComWireLiteRx(true);
		EnableComWireLiteTx(true);
		// Registered with the shadow, so every Robot hears every AudioTrack write, the activity's
		// included.
		ShadowAudioTrack.addAudioDataListener(this);
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] bytes, AudioFormat format) {
		writes.incrementAndGet();
		// The written bytes are decoded as 16-bit little-endian PCM.
		Decode(Pcm(bytes));
	}

	@Override
	public void CommandDecoded(int cmd) {
		heard.add(cmd);
	}

	@Override
	public void FillCommandData(byte[] frame) {
		// Collects the frames SendCommand produces; Speak resets the stream first so each call
		// returns only its own commands.
		speech.write(frame, 0, frame.length);
	}

	/** The tones of the commands, as the microphone would hear them. */
	public short[] Speak(int... cmds) {
		speech.reset();
		SendCommand(cmds, cmds.length);
		return Pcm(speech.toByteArray());
	}

	static short[] Pcm(byte[] bytes) {
		// An odd trailing byte is dropped: 5 bytes give 2 samples.
		short[] pcm = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
		return pcm;
	}

	public static void Await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about 10 s, then asserts once more so a timeout fails
		// the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
