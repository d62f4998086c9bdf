/*
 * Applies a finished track info lookup for one AudioItem to the activity. clearTrackInfo runs
 * first, then all six fields are set, then updateTrackInfoFields, the showing flag and
 * refreshTrackInfoDialog, and finally dialog 2 opens.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209681_TrackInfoLoadListener implements TrackInfoListener {
	final AudioItem item;
	final Audio209681 audio;

	Audio209681_TrackInfoLoadListener(Audio209681 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed, not just dismissed, and the fields are filled before showDialog(2)
		// displays them.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank, and the title and description come
		// from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Blanked whether or not the lookup found anything.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Runs once all six fields hold this item's values.
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
