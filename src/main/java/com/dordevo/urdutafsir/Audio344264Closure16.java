package com.dordevo.urdutafsir;

final class Audio344264Closure16 implements RemoteMetadataTask.Listener {

	final Audio344264 owner;
	final AudioItem item;
	
	Audio344264Closure16(Audio344264 _owner, AudioItem _item) {
		owner = _owner;
		item  = _item;
	}
	
	@Override
	public final void onItemReady(TrackMetadata md) {
		Audio344264.access$3100(owner, item, md);
	}

	@Override
	public final void onErrorResult(String filename, int errorCode) {

        switch (errorCode) {
            case -3:
            case -1:
            owner.lastBadHtml = filename;
            break;

        }
	}

}
