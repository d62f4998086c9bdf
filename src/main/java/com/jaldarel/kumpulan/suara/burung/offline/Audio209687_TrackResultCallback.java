/*
 * Receives the outcome of one metadata load for an Audio209687 activity and the AudioItem it was
 * made for. A success hands that item and the metadata to the activity's showTrackInfo, so the
 * result stays tied to the item captured at construction. A failure only ever touches the
 * activity's lastUrl field.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209687_TrackResultCallback implements MetadataLoader.ResultCallback {
    
    final Audio209687 this$0;

	/**
	 * Final, so an instance always reports for the same item.
	 */
	final AudioItem audioItem;
    
    Audio209687_TrackResultCallback(Audio209687 audio, AudioItem audioitem) {
        super();
        this$0 = audio;
        audioItem = audioitem;
    }


    /** Called after metadata has been loaded.
	 * @param metadata The metadata that was loaded.
	 */
	@Override
	public final void onResult(ShoutcastMetadata metadata) {								// begin onResult
		// Passes on the metadata together with the item this callback was created for.
		this$0.showTrackInfo(audioItem, metadata);
	}													// end onResult

	/** Called when metadata loading fails
	 * @param url The URL that we attempted to load.
	 * @param error The error status.
	 */
	@Override
	public final void onError(String url, int error) {									// begin onError

		switch (error)
		{												// begin switch on error

			// Only error codes -3 and -1 record the URL in lastUrl; every other code is ignored.
			case -3:
			case -1:
				// Remember the URL whose metadata could not be loaded.
				this$0.lastUrl = url;
				break;
			default:
				break;

		}												// end switch on error

	}												// end onError

}
