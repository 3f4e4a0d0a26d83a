/*
 * Runnable that shows the track-info dialog with empty tags: it closes dialog 3, clears the
 * activity's pending task and item, copies title and description from the item, resets scrolling
 * to the top and opens dialog 2.
 */
package com.dordevo.urdutafsir;

final class Audio344239ShowBasicTrackInfo implements Runnable {

    final Audio344239 activity;
    final AudioItem item;
    
    Audio344239ShowBasicTrackInfo(Audio344239 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
