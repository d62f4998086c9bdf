/*
 * Replaces dialog 3 with dialog 2 for one AudioItem on Audio209740, using only the item's title
 * and description. run() clears the track info, prepares the dialog and assigns the six fields. It
 * then refreshes the labels, sets showingTrackInfo and shows the dialog.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Shows the item's title and description with every other track field empty.
 */
final class Audio209740_TrackInfoFallback implements Runnable
{
	final Audio209740 activity;
	final AudioItem item;

	Audio209740_TrackInfoFallback ( Audio209740 activity , AudioItem audioItem )
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run ()
	{
		this.activity.removeDialog ( 3 ) ;
		this.activity.clearTrackInfo() ;
		// Unlike the TrackInfoListener path, prepareTrackDialog runs here before the fields are
		// assigned.
		this.activity.prepareTrackDialog() ;
		this.activity.trackInfoTitle = this.item.title ;
		this.activity.trackInfoArtist = "" ;
		this.activity.trackInfoAlbum = "" ;
		this.activity.trackInfoYear = "" ;
		this.activity.trackInfoShoutcast = "" ;
		this.activity.trackInfoDescription = this.item.description ;
		// Runs once all six fields hold their values, so the labels show this item.
		this.activity.refreshTrackLabels() ;
		this.activity.showingTrackInfo = true ;
		this.activity.showDialog ( 2 ) ;
	}
}
