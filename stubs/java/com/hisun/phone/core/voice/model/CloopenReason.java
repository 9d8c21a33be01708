/* Stand-in for the cloud VoIP SDK's CloopenReason (result code of an IM operation): a local fake device, no network. */
package com.hisun.phone.core.voice.model;

public class CloopenReason {

	private final int reasonCode;

	/** 0 means success. */
	public CloopenReason(int reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
