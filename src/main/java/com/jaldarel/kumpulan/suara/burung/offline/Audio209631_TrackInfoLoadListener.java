/*
 * Runs when a track info lookup for one AudioItem finishes, whether or not it found anything. It
 * drops the request and writes title, artist, album, year, Shoutcast text and description into the
 * activity. It then marks the info as showing and opens dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Fills outer's track info fields for one item and shows dialog 2.
 */
final class Audio209631_TrackInfoLoadListener implements TrackInfoListener {
	Audio209631_TrackInfoLoadListener(
		Audio209631 _outer,
		AudioItem _item
	) {
		this.outer = _outer;
		this.item = _item;
	}
	
	final Audio209631 outer;
	final AudioItem item;
	
	// configure UI in callback
	/**
	 * Callback executed from a track info loader.
	 *  
	 * @param trackInfo The TrackInfo object possibly containing
	 * 		information about the current song, or null.
	 **/
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.removeTrackInfoRequest();
		// Title and description always come from the item. Only artist, album and year come from
		// the lookup.
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result sets empty strings, so no values from an earlier lookup remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on this path even when the lookup succeeded.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.clearShowTrackInfo();
		outer.showingTrackInfo = true;
		// The refresh view is removed only after the fields are set and the flag is raised, just
		// before dialog 2 opens.
		outer.removeRefreshView();
		outer.showDialog(2);
	}
}
