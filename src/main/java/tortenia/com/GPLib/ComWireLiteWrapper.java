/*
 * Moves small command values over an audio link, with playback for sending and the microphone for
 * receiving, and relies on a native library for encoding, decoding and link status. A sender
 * thread drains a shared queue of byte buffers into an AudioTrack and plays silence when the queue
 * is empty. A receiver thread feeds recorded PCM blocks to native Decode and starts a poller that
 * reports energy and lost counts. CommandDecoded either forwards a value to the registered helper
 * or, during calibration, counts it per volume step. Threads, the queue, the helper and the
 * calibration state are static, so every instance shares them.
 */
package tortenia.com.GPLib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.Arrays;

public class ComWireLiteWrapper {
// For comwire  start
	int decodedCmdValue = -1;
	int IndexCount = 0;
	private boolean bReceiving = false;
	private boolean bSending = false;
	private int i32SampleRate = 48000;
	private int i32StreamType = AudioManager.STREAM_MUSIC;
	/**
	 * Read only when a sender runnable is constructed, so it applies to the next Tx start.
	 */
	private E_ComWireLiteTxChannelMode eTxChannelMode = E_ComWireLiteTxChannelMode.eComWireLiteTxChannelMode_Left;

	private static Thread CalibrationThread;
	private static Thread GetComWireLiteStatusThread;
	private static boolean bCalibrating = false;
	/**
	 * Holds i32MaxVolume + 1 slots. Slots 0 to max-1 count replies per volume step (step s at
	 * index s-1), and the last slot holds the most recent out-of-range value used for the final
	 * check.
	 */
	private static int i32CalibrationReceiveData[];
	private static int i32MaxVolume = 0;

	static {
		try {
			System.loadLibrary("GPLibComWireLite");
		} catch (UnsatisfiedLinkError Ule) {
			Ule.printStackTrace();
		}
	}

	class CalibrationRunnable implements Runnable {
		private AudioManager m_audioManager;
		private int[] i32SendCommand = new int[4];
		private int i32FindMaxVolumeCount;
		private int i32FindMaxVolumeIndex;
		private int i32CheckCalibrationValue;
		private int i32StartVolumeStepIndex;
		/**
		 * Runs on the caller's thread before the calibration thread starts, so Rx and Tx are
		 * already running when run() begins sending.
		 */
		CalibrationRunnable(AudioManager audioManager, int StartVolumeStepIndex){
			m_audioManager = audioManager;
			i32StartVolumeStepIndex = StartVolumeStepIndex;
			i32MaxVolume = m_audioManager.getStreamMaxVolume(i32StreamType);
			i32CalibrationReceiveData = new int[i32MaxVolume + 1];
			for(int i = 0; i < i32CalibrationReceiveData.length; i++){
				i32CalibrationReceiveData[i] = 0;
			}
			i32CalibrationReceiveData[i32MaxVolume] = 255;
			if(!bReceiving){
				StartComWireLiteRx();
			}
			if(!bSending){
				StartComWireLiteTx();
			}
		}
		@Override
		public void run() {
			// While this flag is set, CommandDecoded records values into the count array instead
			// of forwarding them.
			bCalibrating = true;
			try {
				// For each step, the volume is set first and given 50 ms to settle, then the step
				// number is sent in all four slots, with 450 ms left for replies to be counted.
				while(i32StartVolumeStepIndex <= i32MaxVolume){
					m_audioManager.setStreamVolume(i32StreamType,
							i32StartVolumeStepIndex,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					for(int i = 0; i < i32SendCommand.length; i++){ // Set 4 byte send command
						i32SendCommand[i] = i32StartVolumeStepIndex;
					}
					Thread.sleep(50);
					SendCommand(i32SendCommand, i32SendCommand.length);
					Thread.sleep(450);
					i32StartVolumeStepIndex++;
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Search starts from slot 0 with index -1 and uses a strict >, so slot 0 is never
			// chosen and ties keep the lower step. For counts [0,0,3,5,5,...] the index becomes 3.
			i32FindMaxVolumeIndex = -1;
			i32FindMaxVolumeCount = i32CalibrationReceiveData[0];
			for(int i = 0; i < (i32CalibrationReceiveData.length - 1); i++){ // Find max receive count
				if(i32CalibrationReceiveData[i] > i32FindMaxVolumeCount){
					i32FindMaxVolumeCount = i32CalibrationReceiveData[i];
					i32FindMaxVolumeIndex = i;
				}
			}
			// An index of -1 means no slot beat slot 0, and calibration is reported as failed.
			if(i32FindMaxVolumeIndex >= 1){
				// Converts the slot back to its volume step: a decoded value of 250 counts for
				// step 5 at slot 4, so slot 4 selects volume 5.
				i32FindMaxVolumeIndex = i32FindMaxVolumeIndex + 1;
				try {
					m_audioManager.setStreamVolume(i32StreamType,
							i32FindMaxVolumeIndex,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					Thread.sleep(50);
					i32SendCommand[0] = i32SendCommand[2] = 0xFF;
					i32SendCommand[1] = i32SendCommand[3] = 0xF0;
					SendCommand(i32SendCommand, i32SendCommand.length);
					Arrays.fill(i32SendCommand, i32CheckCalibrationValue);
					SendCommand(i32SendCommand, i32SendCommand.length);
					Thread.sleep(450);
					// Success requires that a value outside the step range, echoed back into the
					// last slot, equals the check value that was sent.
					if(i32CalibrationReceiveData[i32MaxVolume] == i32CheckCalibrationValue ){ // Calibration Success
						displayCmdHelper.getCommand(0, eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessSuccess.getVal());
					}
					else{
						displayCmdHelper.getCommand(0, eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessFailed.getVal());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else{
				displayCmdHelper.getCommand(0, eComWiteLiteStatus.eComWiteLiteStatus_CalibrationProcessFailed.getVal());
			}
			// The flag is cleared before the array is dropped so CommandDecoded stops writing into
			// it first. Clearing CalibrationThread lets a new calibration start.
			i32SendCommand = null;
			CalibrationThread = null;
			bCalibrating = false;
			i32CalibrationReceiveData = null;
		}
	}
	/**
	 * Receives (value, status) pairs, where status is one of the eComWiteLiteStatus codes.
	 */
	private static DisplayCommandValueHelper displayCmdHelper;
	public static abstract class DisplayCommandValueHelper{
	public abstract void getCommand(int v, int status);
	}
	public void SetDisplayCommandValueHelper(DisplayCommandValueHelper helper){
		displayCmdHelper = helper;
	}
	
	public void CommandDecoded(int cmdValue){
		decodedCmdValue = cmdValue;
		if(bCalibrating){
			// With a maximum of 15, decoded values 240 to 254 are counted as steps 15 to 1. Any
			// other value overwrites the check slot.
			if((255-decodedCmdValue) >= 1 && (255-decodedCmdValue) <= i32MaxVolume){
				i32CalibrationReceiveData[(255-decodedCmdValue)-1]++;
			}
			else{
				i32CalibrationReceiveData[i32MaxVolume] = decodedCmdValue; // For check
			}
		}
		else if(displayCmdHelper!=null){
			displayCmdHelper.getCommand(decodedCmdValue,eComWiteLiteStatus.eComWiteLiteStatus_DecodeCommand.getVal());
		}
	}

	/**
	 * Both settings are read in runnable field initializers, so they affect only threads started
	 * afterwards.
	 */
	public void SetSampleRate(int SampleRate){
		i32SampleRate = SampleRate;
	}
	public void SetStreamType(int StreamType){
		i32StreamType = StreamType;
	}
	
	/**
	 * Alternates energy and lost-count reports every 100 ms until reception stops, then clears its
	 * static handle so the next receiver can start a new poller.
	 */
	class GetComWireLiteStatusRunnable implements Runnable {
		@Override
		public void run() {
			while(bReceiving){
				try {
					displayCmdHelper.getCommand(GetCommandEnergy(), eComWiteLiteStatus.eComWireLiteStatus_GetEnergy.getVal());
					Thread.sleep(100);
					displayCmdHelper.getCommand(GetLostCount(), eComWiteLiteStatus.eComWireLiteStatus_GetLost.getVal());
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			GetComWireLiteStatusThread = null;
		}

	}

	class CommandReceiverRunnable implements Runnable {
		private AudioRecord audioRecord = null;
		private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		/**
		 * This value serves as both the short-array length and the per-read sample count, while
		 * the recorder gets ten times it as its internal buffer.
		 */
		private int bufferSize = AudioRecord.getMinBufferSize(i32SampleRate, channelConfig, audioFormat);
		private short buffer[] = new short[bufferSize];
		private int bufferRead;
		CommandReceiverRunnable() {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, i32SampleRate,
					channelConfig, audioFormat, (bufferSize * 10));
			// Set here rather than in run() so the poller started next already sees it as true.
			bReceiving = true;

			if(GetComWireLiteStatusThread == null){
				GetComWireLiteStatusThread = new Thread(new GetComWireLiteStatusRunnable());
				GetComWireLiteStatusThread.start();
			}
		}

		@Override
		public void run() {
			audioRecord.startRecording();
			while (bReceiving) {
				bufferRead = audioRecord.read(buffer, 0, bufferSize);
				// A zero or negative read (an error code) is skipped. Each positive read is copied
				// to an exact-length array so Decode gets only valid samples.
				if (bufferRead > 0) {
					final short [] i16Temp = new short [bufferRead];
					System.arraycopy(buffer, 0, i16Temp, 0, bufferRead);
					Decode(i16Temp);
				}
			}
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
			// Clearing the handle lets StartComWireLiteRx create a new receiver.
			CommandReceiverThread = null;
		}
	}

	public enum E_ComWireLiteTxChannelMode{
		eComWireLiteTxChannelMode_Default,
		eComWireLiteTxChannelMode_Left,
		eComWireLiteTxChannelMode_Right
	}

	class CommandSenderRunnable implements Runnable {
		private int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
		private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		private int minbufferSize = AudioTrack.getMinBufferSize(i32SampleRate,channelConfiguration, audioEncoding);
		private AudioTrack audioTrack;
		private float fVolumeValue = 1.0f;
		private boolean bHaveData = false;
		byte dummySilence[];
		CommandSenderRunnable() {
			if (null != audioTrack) {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}

			audioTrack = new AudioTrack(i32StreamType, i32SampleRate, channelConfiguration, audioEncoding, minbufferSize, AudioTrack.MODE_STREAM);
			// The track is mono, so the stereo gains choose which output side carries the signal;
			// Left mutes the right side.
			switch (eTxChannelMode){
				case eComWireLiteTxChannelMode_Default:
					audioTrack.setStereoVolume(fVolumeValue, fVolumeValue);
					break;
				case eComWireLiteTxChannelMode_Left:
					audioTrack.setStereoVolume(fVolumeValue, 0.0f);
					break;
				case eComWireLiteTxChannelMode_Right:
					audioTrack.setStereoVolume(0.0f, fVolumeValue);
					break;
				default:
					audioTrack.setStereoVolume(fVolumeValue, fVolumeValue);
					break;
			}

			audioTrack.play();
			// 128 zero bytes (64 silent 16-bit samples) are written whenever the queue is empty,
			// so the loop blocks on write instead of spinning.
			dummySilence = new byte[128];
			Arrays.fill(dummySilence, (byte) 0);
			bSending = true;
		}

		@Override
		public void run() {
			while(bSending){
				// Locks the same list as FillCommandData and removes one buffer per pass in
				// arrival order. The write happens inside the lock, so producers wait for it.
				synchronized(listCommandData){
					if(!listCommandData.isEmpty()){
						byte[] cmddata = listCommandData.get(0);
						audioTrack.write(cmddata, 0, cmddata.length);
						listCommandData.remove(0);
						bHaveData = true;
					}
					else{
						bHaveData = false;
					}
				}
				if(!bHaveData){
					audioTrack.write(dummySilence, 0, dummySilence.length);
				}
			}
			dummySilence = null;
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			// StopComWireLiteTx waits for this handle to become null.
			CommandSenderThread = null;
		}
	}

	private static Thread CommandSenderThread;
	private static Thread CommandReceiverThread;

	public void StartComWireLiteTx(){
		EnableComWireLiteTx(true);
		if (null == CommandSenderThread) {
			// The queue is created before the thread starts, so run() never sees it as null.
			listCommandData = new ArrayList<byte[]>();
			CommandSenderThread = new Thread(new CommandSenderRunnable());
			CommandSenderThread.start();
		}
	}
	public void StopComWireLiteTx(){
		EnableComWireLiteTx(false);
		bSending = false;
		// Polls every 10 ms until the sender finishes its current write and exits, so the caller
		// blocks until then. Dropping the queue afterwards makes FillCommandData ignore new data.
		while(CommandSenderThread != null){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		listCommandData = null;
	}

	private static ArrayList<byte[]> listCommandData;
	/**
	 * The array is queued by reference and played later, so the caller should not change it after
	 * this call. Data is ignored while Tx is stopped.
	 */
	public void FillCommandData(byte []byary){
		if(listCommandData != null){
			synchronized (listCommandData){
				listCommandData.add(byary);
			}
			System.gc();
		}
	}
	public void StartComWireLiteRx(){
		EnableComWireLiteRx(true);
		if(CommandReceiverThread == null){
			CommandReceiverThread = new Thread(new CommandReceiverRunnable());
			CommandReceiverThread.start();
		}
	}
	/**
	 * Returns at once; the receiver and poller exit after their current read or sleep.
	 */
	public void StopComWireLiteRx(){
		EnableComWireLiteRx(false);
		bReceiving = false;
	}
public void StartCalibrationVolume(AudioManager audioManager,int StartVolumeStepIndex){
	if(audioManager != null){
		bCalibrating = false;
		int i32MaxVolumeValue = audioManager.getStreamMaxVolume(i32StreamType);
		// A start index at or above the maximum becomes 1. With a maximum of 15, both 15 and 20
		// start from 1.
		StartVolumeStepIndex = (StartVolumeStepIndex < i32MaxVolumeValue)?StartVolumeStepIndex:1;
		// Only one calibration can run at a time; a call made while one is running does nothing.
		if(CalibrationThread == null){
			CalibrationThread = new Thread(new CalibrationRunnable(audioManager, StartVolumeStepIndex));
			CalibrationThread.start();
		}
	}
}

	/**
	 * Status codes passed as the second argument of DisplayCommandValueHelper.getCommand.
	 */
	public enum eComWiteLiteStatus{
		eComWiteLiteStatus_DecodeCommand(0xFFF0),
		eComWiteLiteStatus_CalibrationProcessFailed(0xFFF1),
		eComWiteLiteStatus_CalibrationProcessSuccess(0xFFF2),
		eComWireLiteStatus_GetEnergy(0xFFF3),
		eComWireLiteStatus_GetLost(0xFFF4);
		private final int val;
		eComWiteLiteStatus(int v){
			this.val = v;
		}
		public int getVal(){
			return this.val;
		}
	}
	
	public enum E_ComWireLiteBitMode {
		eComWireLiteBitMode_8Bit(8), eComWireLiteBitMode_16Bit(16);

		private final int val;

		E_ComWireLiteBitMode(int v) {
			this.val = v;
		}

		public int getVal() {
			return this.val;
		}
	}

	public enum E_ComWireLiteToneMode {
		eComWireLiteToneMode_Normal(0), eComWireLiteToneMode_HalfSpeed(0x01), eComWireLiteToneMode_2XSpeed(0x02);

		private final int val;

		E_ComWireLiteToneMode(int v) {
			this.val = v;
		}

		public int getVal() {
			return this.val;
		}
	}

	public static enum eComWireLiteErrCode {
		COMWIRELITE_NOERR,
		COMWIRELITE_AUIDOUINTFAILED,
		COMWIRELITE_ENABLEIORECFAILED,
		COMWIRELITE_SETFORMATFAILED,
		COMWIRELITE_SETRECCALLBACKFAILED,
		COMWIRELITE_ALLOCBUFFAILED,
		COMWIRELITE_AUDIONOTINIT,
		COMWIRELITE_SETDECODEMODEFAILED,
		COMWIRELITE_SENDCMDQUEUEBUSY,
		COMWIRELITE_SENDCMDSIZELIMIT
	};

	public static enum E_UnitToneType {
		eUnitToneSample_05ms, eUnitToneSample_1ms
	};

	/**
	 * Called by the receiver with each block of recorded samples.
	 */
	native public int Decode(short[] s16In);

	native public int StartComWireLite();

	native public int StopComWireLite();

	native public int SetBitMode(int i32Bit);

	native public int SetUnitToneMode(int i32UnitToneMode);

	native public int SetSaveRawData(boolean bTrue);

	native public int GetCommandEnergy();

	/**
	 * Calibration calls this directly with four-element arrays and their length.
	 */
	native public int SendCommand(int int32SendCmd[], int i32Size);

	native public int EnableComWireLiteTx(boolean bEnable);

	native public int EnableComWireLiteRx(boolean bEnable);

	native public int SetEnableParityMode(boolean bEnable);

	native public int SetEnablePowerMode(boolean bEnable);

	native public int GetLostCount();

	// For comwire  end
}
