/*
 * Handles a TrackInfo result for one AudioItem on Audio209740. onTrackInfo clears the old track
 * info and merges the item's title and description with the lookup's artist, album and year. It
 * then refreshes the labels and sets showingTrackInfo. Only after that does it prepare and show
 * dialog 2, the reverse of the fallback, which prepares the dialog before assigning.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Fills the activity's track fields for one AudioItem, then shows dialog 2 in place of dialog 3.
 */
final class Audio209740_TrackInfoLoadListener implements TrackInfoListener
{
	final Audio209740 activity;
	final AudioItem item;

	Audio209740_TrackInfoLoadListener ( Audio209740 activity , AudioItem audioItem )
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo ( TrackInfo trackInfo )
	{
		this.activity.removeDialog ( 3 ) ;
		this.activity.clearTrackInfo() ;
		// Title and description always come from the item. Artist, album and year come from
		// trackInfo when present.
		this.activity.trackInfoTitle = this.item.title ;
		if ( trackInfo != null )
		{
			this.activity.trackInfoArtist = trackInfo.artist ;
			this.activity.trackInfoAlbum = trackInfo.album ;
			this.activity.trackInfoYear = trackInfo.year ;
		}
		else
		{
			// With no trackInfo these fields are set to empty strings, not left with older values.
			this.activity.trackInfoArtist = "" ;
			this.activity.trackInfoAlbum = "" ;
			this.activity.trackInfoYear = "" ;
		}
		// Always blank on this path, whether or not trackInfo is null.
		this.activity.trackInfoShoutcast = "" ;
		this.activity.trackInfoDescription = this.item.description ;
		// Labels are refreshed after every field is set and before the dialog is shown.
		this.activity.refreshTrackLabels() ;
		this.activity.showingTrackInfo = true ;
		this.activity.prepareTrackDialog() ;
		this.activity.showDialog ( 2 ) ;
	}
}
