/* Stand-in for the cloud VoIP SDK's OnVoIPListener (call events of a device): a local fake device, no network. */
package com.hisun.phone.core.voice.listener;

import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;

public interface OnVoIPListener {

	void onCallProceeding(String callid);

	void onCallAlerting(String callid);

	void onCallAnswered(String callid);

	void onCallPaused(String callid);

	void onCallPausedByRemote(String callid);

	void onCallReleased(String callid);

	void onCallTransfered(String callid, String destination);

	void onMakeCallFailed(String callid, DeviceListener.Reason reason);

	void onCallback(int state, String source, String destination);

	void onCallMediaUpdateRequest(String callId, int reason);

	void onCallMediaUpdateResponse(String callId, int reason);

	void onCallVideoRatioChanged(String callId, String ratio);

	void onCallMediaInitFailed(String callId, int reason);

	void onCallMediaInitFailed(String callId, Device.CallType callType);

	void onTransferStateSucceed(String callid, boolean result);

	void onSwitchCallMediaTypeRequest(String callId, Device.CallType callType);

	void onSwitchCallMediaTypeResponse(String callId, Device.CallType callType);
}
