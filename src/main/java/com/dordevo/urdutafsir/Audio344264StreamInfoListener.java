/*
 * Passes a stream-status result to the owner's showTrackInfo; RemoteMetadataTask also calls
 * onItemReady, with empty metadata, after reporting an error.
 */
package com.dordevo.urdutafsir;

final class Audio344264StreamInfoListener implements RemoteMetadataTask.Listener {

	final Audio344264 owner;
	final AudioItem item;
	
	Audio344264StreamInfoListener(Audio344264 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onItemReady(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onErrorResult(String streamUrl, int errorCode) {

        // Only empty or unparsable pages record the URL; other codes, such as connection errors,
        // are ignored.
        switch (errorCode) {
            case RemoteMetadataTask.ERROR_EMPTY_PAGE:
            case RemoteMetadataTask.ERROR_BAD_PAGE:
            owner.lastBadHtml = streamUrl;
            break;

        }
	}

}
