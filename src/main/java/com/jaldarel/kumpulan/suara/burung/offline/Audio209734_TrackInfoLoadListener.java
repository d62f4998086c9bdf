/*
 * Turns a TrackInfo lookup result for one AudioItem into Audio209734's track-info dialog. The item
 * supplies the title and description, and the result supplies the artist, album and year. The
 * static helpers resetTrackInfo, updateTrackInfoViews and refreshTrackInfo run around these
 * assignments before dialog 2 appears.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209734_TrackInfoLoadListener implements TrackInfoListener {
	final Audio209734 audio;
	final AudioItem item;

	Audio209734_TrackInfoLoadListener(final Audio209734 audio, final AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio209734.resetTrackInfo(audio);
		audio.trackInfoTitle =  item.title;
		// A null result blanks artist, album and year, while the Shoutcast field is always blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Called once all six fields hold this item's values.
		Audio209734.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// The refresh runs after the fields and views are set.
		Audio209734.refreshTrackInfo(audio);
		audio.showDialog(2);
	}
}
