/* Stand-in for the cloud VoIP SDK's DownloadInfo (one attachment to download): a local fake device, no network. */
package com.hisun.phone.core.voice.model;

public class DownloadInfo {

	private final String url;
	private final String savePath;
	private final boolean chunked;

	public DownloadInfo(String url, String savePath, boolean chunked) {
		this.url = url;
		this.savePath = savePath;
		this.chunked = chunked;
	}

	/** Read by the device. */
	public String getUrl() {
		return url;
	}

	/** Read by the device. */
	public String getSavePath() {
		return savePath;
	}
}
