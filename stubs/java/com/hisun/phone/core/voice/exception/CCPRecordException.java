/* Stand-in for the cloud VoIP SDK's CCPRecordException (a voice recording could not start): a local fake device, no network. */
package com.hisun.phone.core.voice.exception;

public class CCPRecordException extends Exception {

	private static final long serialVersionUID = 1L;

	public CCPRecordException(String message) {
		super(message);
	}

	public CCPRecordException(String message, Throwable cause) {
		super(message, cause);
	}
}
