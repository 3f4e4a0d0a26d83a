/*
 * Receives fetched tags for one audio item, closes dialog 3 and fills the activity's track-info
 * fields from the item and the result, then clears the pending task and item and opens dialog 2
 * scrolled to the top.
 */
package com.dordevo.urdutafsir;

final class Audio344239TrackTagsListener implements TrackInfoListener {

    final Audio344239 activity;
    final AudioItem item;
    
    Audio344239TrackTagsListener(Audio344239 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfoReceived(TrackInfo result) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            // With a null result the dialog still opens, with artist, album and year empty.
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
