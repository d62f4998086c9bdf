/*
 * Callback for one metadata load that Audio209734 starts for one AudioItem. A success is passed,
 * with the captured item, to the static showTrackInfo. A failure may store the error text in
 * lastBadHtml; the switch has no default case.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209734_TrackResultCallback implements MetadataLoader.ResultCallback {
	final Audio209734 audio;
	final AudioItem item;

	Audio209734_TrackResultCallback(final Audio209734 audio, final AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		// The metadata is shown for the item captured when the callback was made.
		Audio209734.showTrackInfo(audio, item, metadata);
	}

	@Override
	public final void onError(String error, int type) {
		// Only types -1 and -3 keep the error text, and all other types are ignored.
		switch (type) {
		case -1:
		case -3:
			audio.lastBadHtml = error;
			break;
		}
	}
}
