/*
 * Shows dialog 2 for one AudioItem that has no lookup result. It drops the activity's metadataTask
 * and pendingTrack references, copies the item's title and description, blanks the other four
 * fields and resets trackInfoScrollY to 0.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209687_TrackInfoFallback implements Runnable {
    
    final Audio209687 this$0;
    
    final AudioItem audioItem;

    Audio209687_TrackInfoFallback(Audio209687 audio, AudioItem audioitem) {
        super();
        this$0 = audio;
        audioItem = audioitem;
    }


    @Override
    public final void run()
        {		// begin run
            // Unlike the listener path, the pending track is cleared here before the fields are filled.
            this$0.removeDialog(3);
            this$0.metadataTask = null;
            this$0.pendingTrack = null;

            this$0.trackInfoTitle = audioItem.title;
            // These are the same values the listener sets when trackInfo is null.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.description;

            this$0.trackInfoScrollY = 0;
            // The flag is raised and trackInfoScrollY reset before showDialog(2), so both are in
            // place when the dialog is built or prepared.
            this$0.showingTrackInfo = true;

            this$0.showDialog(2);

        } // end run

}
