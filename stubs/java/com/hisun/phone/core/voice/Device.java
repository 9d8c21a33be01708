/* Stand-in for the cloud VoIP SDK's Device (a registered client: calls, voice messages, attachments): a local fake device, no network. */
package com.hisun.phone.core.voice;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.hisun.phone.core.voice.exception.CCPRecordException;
import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every callback runs later on the main looper, never inside the call that caused it. Time is
 * SystemClock.uptimeMillis(), the clock Robolectric advances while the main looper is idled.
 *
 * Calls: the far end always picks up. makeCall reports onCallProceeding, onCallAlerting and
 * onCallAnswered, each a second after the one before; releasing the call first stops the
 * rest. releaseCall and rejectCall report onCallReleased once per call id; acceptCall reports
 * onCallAnswered.
 *
 * Voice messages are AMR-NB files: the "#!AMR\n" magic, then 20 ms frames of 32 bytes (12.2
 * kbit/s). A recording adds the frames of the time that has passed every 100 ms, each time
 * reporting onRecordingAmplitude, and when stopped; at 60 s it stops by itself and reports
 * onRecordingTimeOut(60000).
 */
public class Device {

	public enum CallType {
		VOICE
	}

	private static final byte[] AMR_MAGIC = { '#', '!', 'A', 'M', 'R', '\n' };
	/** Payload bytes after the one-byte frame header, by frame type (AMR-NB). */
	private static final int[] AMR_FRAME_PAYLOAD = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };
	private static final int FRAME_MS = 20;
	/** Frame header of a 12.2 kbit/s speech frame: type 7, quality bit set. */
	private static final byte FRAME_HEADER_122 = 0x3C;
	private static final long AMPLITUDE_PERIOD_MS = 100;
	private static final long MAX_RECORDING_MS = 60000;
	/** Length of the clip stored for an attachment that has no local source to copy. */
	private static final long ATTACHMENT_CLIP_MS = 1000;

	private static final AtomicInteger CALL_SEQUENCE = new AtomicInteger();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final DeviceListener mDeviceListener;
	private final Map<String, String> mInfo;

	private OnVoIPListener mVoIPListener;
	private OnIMListener mIMListener;
	private PendingIntent mIncomingIntent;
	private String mSelfName;
	private boolean mReleased;

	private String mCurrentCallId;
	private final Set<String> mEndedCalls = new HashSet<String>();
	private boolean mMute;
	private boolean mLoudSpeaker;

	private Recording mRecording;
	private Runnable mPlayingEnd;

	/** A running voice recording. */
	private final class Recording implements Runnable {
		final File file;
		final long start;
		long frames;
		int ticks;

		Recording(File file, long start) {
			this.file = file;
			this.start = start;
		}

		@Override
		public void run() {
			double amplitude;
			boolean timedOut;
			synchronized (Device.this) {
				if (mRecording != this) {
					return;
				}
				writeDueFrames(this);
				ticks++;
				// A steady rise and fall, like speech, within 15..85.
				amplitude = 50 + 35 * Math.sin(ticks * 0.9);
				timedOut = SystemClock.uptimeMillis() - start >= MAX_RECORDING_MS;
				if (timedOut) {
					mRecording = null;
				}
			}
			OnIMListener im = mIMListener;
			if (im != null) {
				im.onRecordingAmplitude(amplitude);
				if (timedOut) {
					im.onRecordingTimeOut(MAX_RECORDING_MS);
				}
			}
			if (!timedOut) {
				mHandler.postDelayed(this, AMPLITUDE_PERIOD_MS);
			}
		}
	}

	Device(final DeviceListener listener, Map<String, String> info) {
		mDeviceListener = listener;
		mInfo = info == null ? new HashMap<String, String>() : new HashMap<String, String>(info);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && !isReleased()) {
					listener.onConnected();
				}
			}
		});
	}

	public void setIncomingIntent(PendingIntent intent) {
		mIncomingIntent = intent;
	}

	public void setOnVoIPListener(OnVoIPListener listener) {
		mVoIPListener = listener;
	}

	public void setOnIMListener(OnIMListener listener) {
		mIMListener = listener;
	}

	public void setSelfName(String name) {
		mSelfName = name;
	}

	// ---- calls -------------------------------------------------------------------------------

	/** Returns the new call's id, unique in this process. */
	public String makeCall(CallType callType, String called) {
		final String callId = "call-" + CALL_SEQUENCE.incrementAndGet() + "-" + SystemClock.uptimeMillis();
		synchronized (this) {
			mCurrentCallId = callId;
		}
		postCallStage(callId, 0);
		return callId;
	}

	/** Stage 0 proceeding, 1 alerting, 2 answered; each stage posts the next a second later. */
	private void postCallStage(final String callId, final int stage) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (Device.this) {
					if (mReleased || !callId.equals(mCurrentCallId)) {
						return;
					}
				}
				OnVoIPListener voip = mVoIPListener;
				if (voip != null) {
					if (stage == 0) {
						voip.onCallProceeding(callId);
					} else if (stage == 1) {
						voip.onCallAlerting(callId);
					} else {
						voip.onCallAnswered(callId);
					}
				}
				if (stage < 2) {
					postCallStage(callId, stage + 1);
				}
			}
		}, stage == 0 ? 0 : 1000);
	}

	public void acceptCall(final String callId) {
		requireCallId(callId);
		synchronized (this) {
			mCurrentCallId = callId;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnVoIPListener voip = mVoIPListener;
				if (voip != null && !isReleased()) {
					voip.onCallAnswered(callId);
				}
			}
		});
	}

	public void releaseCall(String callId) {
		endCall(callId);
	}

	public void rejectCall(String callId, int reason) {
		endCall(callId);
	}

	private void endCall(final String callId) {
		requireCallId(callId);
		synchronized (this) {
			if (callId.equals(mCurrentCallId)) {
				mCurrentCallId = null;
			}
			if (!mEndedCalls.add(callId)) {
				return;
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnVoIPListener voip = mVoIPListener;
				if (voip != null && !isReleased()) {
					voip.onCallReleased(callId);
				}
			}
		});
	}

	private static void requireCallId(String callId) {
		if (callId == null || callId.length() == 0) {
			throw new IllegalArgumentException("call id is empty");
		}
	}

	/** The far end never asks to switch media here, so there is nothing to answer. */
	public void responseSwitchCallMediaType(String callId, int action) {
	}

	public synchronized void setMute(boolean mute) {
		mMute = mute;
	}

	public synchronized boolean getMuteStatus() {
		return mMute;
	}

	public synchronized void enableLoudsSpeaker(boolean enable) {
		mLoudSpeaker = enable;
	}

	public synchronized boolean getLoudsSpeakerStatus() {
		return mLoudSpeaker;
	}

	// ---- voice messages ----------------------------------------------------------------------

	/**
	 * Creates fileName (and its folder) holding the AMR magic, then keeps adding frames until
	 * stopVoiceRecording. Fails when a recording is already running or the file can't be written.
	 */
	public void startVoiceRecording(String receiver, String fileName, boolean chunked, String userData)
			throws CCPRecordException {
		if (fileName == null || fileName.length() == 0) {
			throw new CCPRecordException("no file to record into");
		}
		Recording recording;
		synchronized (this) {
			if (mReleased) {
				throw new CCPRecordException("device released");
			}
			if (mRecording != null) {
				throw new CCPRecordException("already recording");
			}
			File file = new File(fileName);
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(AMR_MAGIC);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new CCPRecordException("cannot write " + fileName, e);
			}
			recording = new Recording(file, SystemClock.uptimeMillis());
			mRecording = recording;
		}
		mHandler.postDelayed(recording, AMPLITUDE_PERIOD_MS);
	}

	/** Adds the frames of the time recorded so far and closes the recording. */
	public void stopVoiceRecording() {
		Recording recording;
		synchronized (this) {
			recording = mRecording;
			if (recording == null) {
				return;
			}
			writeDueFrames(recording);
			mRecording = null;
		}
		mHandler.removeCallbacks(recording);
	}

	/** Caller holds the lock. */
	private void writeDueFrames(Recording recording) {
		long elapsed = Math.min(SystemClock.uptimeMillis() - recording.start, MAX_RECORDING_MS);
		long due = elapsed / FRAME_MS - recording.frames;
		if (due <= 0) {
			return;
		}
		try {
			OutputStream out = new FileOutputStream(recording.file, true);
			try {
				writeFrames(out, due);
			} finally {
				out.close();
			}
			recording.frames += due;
		} catch (IOException e) {
			// The file went away; the recording keeps its length so far.
		}
	}

	private static void writeFrames(OutputStream out, long count) throws IOException {
		byte[] frame = new byte[1 + AMR_FRAME_PAYLOAD[7]];
		frame[0] = FRAME_HEADER_122;
		for (long i = 0; i < count; i++) {
			out.write(frame);
		}
	}

	/**
	 * Length in ms of an AMR-NB file: 20 ms per whole frame after the magic. 0 when the file is
	 * missing or not AMR.
	 */
	public synchronized long getVoiceDuration(String fileName) {
		if (fileName == null) {
			return 0;
		}
		File file = new File(fileName);
		if (!file.isFile()) {
			return 0;
		}
		long frames = 0;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				byte[] magic = new byte[AMR_MAGIC.length];
				in.readFully(magic);
				if (!Arrays.equals(magic, AMR_MAGIC)) {
					return 0;
				}
				while (true) {
					int header = in.read();
					if (header < 0) {
						break;
					}
					int size = AMR_FRAME_PAYLOAD[(header >> 3) & 0x0F];
					if (in.skipBytes(size) < size) {
						break;
					}
					frames++;
				}
			} finally {
				in.close();
			}
		} catch (EOFException e) {
			return 0;
		} catch (IOException e) {
			return frames * FRAME_MS;
		}
		return frames * FRAME_MS;
	}

	/**
	 * Plays the file for its length (getVoiceDuration), then reports onFinishedPlaying; at once
	 * when there is nothing to play. A new play or stopVoiceMsg ends the earlier one silently.
	 */
	public void playVoiceMsg(String fileName, boolean loudSpeaker) {
		long length = getVoiceDuration(fileName);
		Runnable end = new Runnable() {
			@Override
			public void run() {
				synchronized (Device.this) {
					if (mPlayingEnd != this) {
						return;
					}
					mPlayingEnd = null;
				}
				OnIMListener im = mIMListener;
				if (im != null) {
					im.onFinishedPlaying();
				}
			}
		};
		Runnable previous;
		synchronized (this) {
			if (mReleased) {
				return;
			}
			previous = mPlayingEnd;
			mPlayingEnd = end;
		}
		if (previous != null) {
			mHandler.removeCallbacks(previous);
		}
		mHandler.postDelayed(end, length);
	}

	public void stopVoiceMsg() {
		Runnable previous;
		synchronized (this) {
			previous = mPlayingEnd;
			mPlayingEnd = null;
		}
		if (previous != null) {
			mHandler.removeCallbacks(previous);
		}
	}

	// ---- attachments -------------------------------------------------------------------------

	/**
	 * Stores each attachment at its save path, one posted step each, and reports
	 * onDownloadAttached(reason, savePath): code 0 when stored, -1 when it could not be written.
	 * A "file:" URL or an existing local path is copied; anything else (there is no network) is
	 * stored as a 1 s AMR clip of silence.
	 */
	public void downloadAttached(ArrayList<DownloadInfo> infos) {
		if (infos == null) {
			return;
		}
		for (final DownloadInfo info : new ArrayList<DownloadInfo>(infos)) {
			if (info == null) {
				continue;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isReleased()) {
						return;
					}
					int code = store(info) ? 0 : -1;
					OnIMListener im = mIMListener;
					if (im != null) {
						im.onDownloadAttached(new CloopenReason(code), info.getSavePath());
					}
				}
			});
		}
	}

	private static boolean store(DownloadInfo info) {
		String savePath = info.getSavePath();
		if (savePath == null || savePath.length() == 0) {
			return false;
		}
		File target = new File(savePath);
		File dir = target.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		File source = localSource(info.getUrl());
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				if (source != null) {
					InputStream in = new FileInputStream(source);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
				} else {
					out.write(AMR_MAGIC);
					writeFrames(out, ATTACHMENT_CLIP_MS / FRAME_MS);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static File localSource(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		File file = null;
		if (url.startsWith("file:")) {
			try {
				file = new File(URI.create(url));
			} catch (IllegalArgumentException e) {
				return null;
			}
		} else if (url.startsWith("/")) {
			file = new File(url);
		}
		return file != null && file.isFile() ? file : null;
	}

	// ---- life cycle --------------------------------------------------------------------------

	private synchronized boolean isReleased() {
		return mReleased;
	}

	/** Stops recording and playing and drops every pending report. */
	public void release() {
		synchronized (this) {
			if (mRecording != null) {
				writeDueFrames(mRecording);
				mRecording = null;
			}
			mPlayingEnd = null;
			mCurrentCallId = null;
			mReleased = true;
		}
		mHandler.removeCallbacksAndMessages(null);
	}
}
