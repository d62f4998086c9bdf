/*
 * Displays one AudioItem on Audio209726 without looked-up data: run() closes dialog 3, fills the
 * track-info fields from the item alone and shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209726_TrackInfoFallback implements Runnable {
  final Audio209726 audio;
  final AudioItem item;

  Audio209726_TrackInfoFallback(Audio209726 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.hideRefreshIcon();
    // Runs before the fields are assigned, whereas the load listener calls it after them.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
