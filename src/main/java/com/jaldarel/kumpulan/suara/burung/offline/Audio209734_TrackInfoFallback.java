/*
 * Displays one AudioItem on Audio209734 without lookup data. run() closes dialog 3 and resets the
 * track info through the activity's static helpers. It fills the title and description from the
 * item, leaves every other field blank, updates the views and shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209734_TrackInfoFallback implements Runnable {
	final Audio209734 audio;
	final AudioItem item;

	Audio209734_TrackInfoFallback(final Audio209734 audio, final AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio209734.resetTrackInfo(audio);
		// This refresh runs before the fields are filled in.
		Audio209734.refreshTrackInfo(audio);
		audio.trackInfoTitle =  item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio209734.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
