/*
 * Finishes a track info lookup for one AudioItem on the activity. It drops metadataTask and writes
 * the six track info fields: title and description from the item, artist, album and year from the
 * result when there is one. It then resets trackInfoScrollY to 0, marks the info as showing,
 * clears pendingTrack and opens dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209687_TrackInfoLoadListener implements TrackInfoListener {

    final Audio209687 this$0;
    
    final AudioItem audioItem;
    
    Audio209687_TrackInfoLoadListener(Audio209687 audio, AudioItem audioitem) {
        super();
        this$0 = audio;
        audioItem = audioitem;
    }



    /** The listener's callback.
	 * @param trackInfo The metadata for the track.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {									// begin onTrackInfo
		// Dialog 3 is removed first, and dialog 2 is shown only after every track info field is
		// set.
		this$0.removeDialog(3);
		// Cleared first, so the activity no longer holds the finished lookup while the fields are
		// written.
		this$0.metadataTask = null;
		this$0.trackInfoTitle = audioItem.title;
		// Without track info, artist, album and year become empty strings, never null.
		if (trackInfo != null)
		{												// begin we've got track info to work with

			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;

		}												// end we've got track info to work with
		else
		{												// begin we've got no track info to work with

			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";

		}												// end we've got no track info to work with

		// The Shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;

		// Reset for every item shown, so a value from an earlier dialog never carries over.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;

		this$0.showDialog(2);
	}													// end onTrackInfo

}
