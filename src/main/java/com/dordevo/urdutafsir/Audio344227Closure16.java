package com.dordevo.urdutafsir;

final class Audio344227Closure16 implements RemoteMetadataTask.Listener {

	final Audio344227 activity;
	final AudioItem item;
	
	Audio344227Closure16(Audio344227 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public void onItemReady(TrackMetadata result) {
		Audio344227.access$3100(activity, item, result);
	}

	@Override
	public void onErrorResult(String htmlResult, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = htmlResult;
		}
	}
}
