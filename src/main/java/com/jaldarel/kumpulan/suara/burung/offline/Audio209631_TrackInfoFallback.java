/*
 * Shows dialog 2 for an item straight from the item's own fields. Around the assignments it calls
 * the activity's removeTrackInfoRequest, removeRefreshView and clearShowTrackInfo.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Shows the track info dialog without a lookup.
 */
final class Audio209631_TrackInfoFallback implements Runnable {
	Audio209631_TrackInfoFallback(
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
	 * Shows the track info dialog with only the item's own title and
	 * description.
	 **/
	@Override
	public final void run() {
		outer.removeDialog(3);
		// The request and the refresh view are both removed before the fields change, whereas the
		// load listener removes the refresh view only after setting them.
		outer.removeTrackInfoRequest();
		outer.removeRefreshView();
		outer.trackInfoTitle = item.title;
		// Every lookup field is reset to empty so nothing from an earlier lookup is shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.clearShowTrackInfo();
		outer.showingTrackInfo = true;
		// showingTrackInfo is set before showDialog(2), so the flag is already true when the
		// dialog is created.
		outer.showDialog(2);
	}
}
