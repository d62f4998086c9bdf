/*
 * Because the item is fixed at construction, each request reports its result against its own
 * entry, even when several requests overlap.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Passes metadata results for one item back to outer and keeps the content of selected errors.
 */
final class Audio209631_TrackResultCallback implements MetadataLoader.ResultCallback {
	Audio209631_TrackResultCallback(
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
	 * Callback executed from a MetadataLoader.
	 *  
	 * @param result The ShoutcastMetadata object possibly containing
	 * 		information about the current Shoutcast stream.
	 **/
	@Override
	public final void onResult(final ShoutcastMetadata result) {
		// Forwarded without a null check, so a null result reaches showTrackInfo unchanged.
		outer.showTrackInfo(item, result);
	}
	
	/**
	 * Keeps the content that came with an error code of -3 or -1.
	 * */
	@Override
	public final void onError(String content, int code) {
		// Other codes are ignored and lastBadHtml keeps its previous value.
		switch (code) {
		case -3:
		case -1:
			// Each later error with one of these codes overwrites the stored text, and nothing in
			// this class clears it.
			outer.lastBadHtml = content;
			break;
		}
	}
}
