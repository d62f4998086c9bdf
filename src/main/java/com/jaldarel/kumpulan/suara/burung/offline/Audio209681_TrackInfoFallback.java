/*
 * Opens dialog 2 for an item without lookup data. The field assignments sit between the activity's
 * clearTrackInfo and refreshTrackInfoDialog calls and its updateTrackInfoFields call.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209681_TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio209681 audio;

	Audio209681_TrackInfoFallback(Audio209681 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// With no lookup result, only the item's title and description are shown, and the other
		// fields are blank.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Runs here before the fields are set, but after updateTrackInfoFields in the load
		// listener.
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
