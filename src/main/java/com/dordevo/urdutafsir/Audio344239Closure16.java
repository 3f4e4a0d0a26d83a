package com.dordevo.urdutafsir;

final class Audio344239Closure16 implements RemoteMetadataTask.Listener {

    final Audio344239 activity;
    final AudioItem item;
    
    Audio344239Closure16(Audio344239 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public void onItemReady(TrackMetadata result) {
        Audio344239.access$3100(activity, item, result);
    }

    @Override
    public void onErrorResult(String htmlResult, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastHtml = htmlResult;
        }
    }
}
