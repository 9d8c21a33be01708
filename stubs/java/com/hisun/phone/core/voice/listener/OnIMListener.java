/* Stand-in for the cloud VoIP SDK's OnIMListener (instant and voice messages, attachments): a local fake device, no network. */
package com.hisun.phone.core.voice.listener;

import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.im.InstanceMsg;

public interface OnIMListener {

	void onSendInstanceMessage(CloopenReason reason, InstanceMsg data);

	void onReceiveInstanceMessage(InstanceMsg msg);

	void onConfirmIntanceMessage(CloopenReason reason);

	void onDownloadAttached(CloopenReason reason, String fileName);

	/** Volume of the running voice recording, 0 to 100. */
	void onRecordingAmplitude(double amplitude);

	/** The voice recording reached the longest allowed length, given in ms, and was stopped. */
	void onRecordingTimeOut(long mills);

	void onFinishedPlaying();
}
