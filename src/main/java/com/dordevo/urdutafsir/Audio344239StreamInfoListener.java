/*
 * Passes a stream-status result to its screen's showTrackInfo; a failed lookup reaches it too, as
 * empty metadata after onErrorResult.
 */
package com.dordevo.urdutafsir;

final class Audio344239StreamInfoListener implements RemoteMetadataTask.Listener {

    final Audio344239 activity;
    final AudioItem item;
    
    Audio344239StreamInfoListener(Audio344239 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onItemReady(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onErrorResult(String streamUrl, int errorCode) {
        // Empty or unparsable pages record the URL; connection errors do not.
        if (errorCode == RemoteMetadataTask.ERROR_EMPTY_PAGE || errorCode == RemoteMetadataTask.ERROR_BAD_PAGE) {
            activity.lastBadHtml = streamUrl;
        }
    }
}
