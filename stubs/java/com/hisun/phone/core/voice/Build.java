/* Stand-in for the cloud VoIP SDK's Build (library version info): a local fake device, no network. */
package com.hisun.phone.core.voice;

public final class Build {

	private Build() {
	}

	public static final class LIBVERSION {

		/** Version string the app puts into its user agent. */
		public static final String FULL_VERSION = "0.1.0-local-standin";

		private LIBVERSION() {
		}
	}
}
