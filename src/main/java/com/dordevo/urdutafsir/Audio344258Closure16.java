package com.dordevo.urdutafsir;

final class Audio344258Closure16 implements RemoteMetadataTask.Listener {
	final Audio344258 audio;
	private final AudioItem item;
	Audio344258Closure16(Audio344258 a, AudioItem it) {
		super();
		audio = a;
		item = it;
	}
	@Override
	public final void onItemReady(TrackMetadata m) {
		Audio344258.access$3100(audio, item, m);
	}
	@Override
	public final void onErrorResult(String reason, int event) {
		switch(event) {
			case -3:
			case -1:
				audio.lastBadHtml = reason;
			default:
				break;
		}
	}
}
