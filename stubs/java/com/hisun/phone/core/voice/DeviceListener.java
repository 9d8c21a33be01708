/* Stand-in for the cloud VoIP SDK's DeviceListener (connection state of a device): a local fake device, no network. */
package com.hisun.phone.core.voice;

public interface DeviceListener {

	/** Why a connection or a call ended or failed. Enums are Serializable, so the app can put one in a Bundle. */
	enum Reason {
		UNKNOWN("unknown error"),
		KICKEDOFF("the account logged in on another device"),
		INVALIDPROXY("invalid proxy"),
		DECLINED("the callee declined the call"),
		BUSY("the callee is busy"),
		CALLMISSED("the call was not answered"),
		MAINACCOUNTPAYMENT("the main account is out of credit"),
		NOTRESPONSE("the callee did not respond"),
		VERSIONNOTSUPPORT("this version is not supported"),
		OTHERVERSIONNOTSUPPORT("the callee's version is not supported");

		private final String value;

		Reason(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** Events of the phone itself that the SDK passes on. */
	enum CCPEvents {
		SYSCallComing
	}

	void onConnected();

	void onDisconnect(Reason reason);

	void onFirewallPolicyEnabled();

	void onReceiveEvents(CCPEvents events);
}
