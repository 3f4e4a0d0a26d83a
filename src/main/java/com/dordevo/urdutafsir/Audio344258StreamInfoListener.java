/*
 * Hands a stream-status result to the screen's showTrackInfo, which also runs after a failure
 * because RemoteMetadataTask follows onErrorResult with empty metadata.
 */
package com.dordevo.urdutafsir;

final class Audio344258StreamInfoListener implements RemoteMetadataTask.Listener {
	final Audio344258 audio;
	private final AudioItem item;
	Audio344258StreamInfoListener(Audio344258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onItemReady(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	@Override
	public final void onErrorResult(String streamUrl, int errorCode) {
		switch(errorCode) {
			case RemoteMetadataTask.ERROR_EMPTY_PAGE:
			case RemoteMetadataTask.ERROR_BAD_PAGE:
				// Falls into the empty default; other codes change nothing.
				audio.lastBadHtml = streamUrl;
			default:
				break;
		}
	}
}
