/*
 * Metadata callback bound to one AudioItem: results go to showTrackInfo with that item, and errors
 * at most overwrite lastBadHtml, which nothing here clears.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209681_TrackResultCallback implements MetadataLoader.ResultCallback {
	final AudioItem item;
	final Audio209681 audio;

	Audio209681_TrackResultCallback(Audio209681 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		// Forwarded without a null check.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep their message. Other errors are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// Keep the message of these errors
			audio.lastBadHtml = errorMessage;
			break;

		default:
			break;
		}
	}
}
