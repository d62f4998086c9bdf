/*
 * Both fields are final and set once, so every result or error an instance receives is attributed
 * to the same activity and item. Nothing is shown to the user from here on error.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Callback from MetadataLoader for one AudioItem. On success it shows that item's track info on
 * the activity.
 */
final class Audio209740_TrackResultCallback implements MetadataLoader.ResultCallback
{
	final Audio209740 activity;
	final AudioItem item;

	Audio209740_TrackResultCallback ( Audio209740 activity , AudioItem audioItem )
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult ( ShoutcastMetadata metadata )
	{
		this.activity.showTrackInfo ( this.item , metadata ) ;
	}

	@Override
	public final void onError ( String html , int resultCode )
	{
		switch ( resultCode )
		{
			// Only these two codes keep the returned html on the activity. Any other code is
			// ignored.
			case -3 :
			case -1 :
				activity.lastBadHtml = html ;
				break ;
			default :
				break ;
		}
	}
}
