package com.dordevo.urdutafsir;

final class Audio344239Closure17 implements TrackInfoListener {

    final Audio344239 activity;
    final AudioItem item;
    
    Audio344239Closure17(Audio344239 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public void onTrackInfoReceived(TrackInfo result) {
        activity.removeDialog(3);
        Audio344239.access$5100(activity);
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio344239.access$4900(activity);
        activity.showingTrackInfo = true;
        Audio344239.access$5300(activity);
        activity.showDialog(2);
    }
}
