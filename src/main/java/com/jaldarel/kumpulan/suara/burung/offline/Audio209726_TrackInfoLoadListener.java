/*
 * Turns a TrackInfo lookup result for one AudioItem into Audio209726's track-info dialog. It
 * closes dialog 3 and hides the refresh icon. It then copies item and lookup values into the
 * activity's trackInfo fields and refreshes the views. Finally it sets showingTrackInfo and shows
 * dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209726_TrackInfoLoadListener implements TrackInfoListener {
  final Audio209726 audio;
  final AudioItem item;

  Audio209726_TrackInfoLoadListener(Audio209726 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);
    this.audio.hideRefreshIcon();
    this.audio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so the dialog shows no values left over from an
    // earlier item.
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    // The title and description always come from the item, and the Shoutcast text is always
    // cleared.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // Runs after the fields and views are set; the fallback runnable calls it before assigning
    // them.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
