/*
 * Callback for one metadata load that Audio209726 starts for one AudioItem. A result goes to
 * showTrackInfo together with the captured item. An error may leave its message in the activity's
 * lastBadHtml.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209726_TrackResultCallback implements MetadataLoader.ResultCallback {
  final Audio209726 audio;
  final AudioItem item;

  Audio209726_TrackResultCallback(Audio209726 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastMetadata result) {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message, in lastBadHtml; any other code is ignored with no
    // visible change.
    switch (code) {
      case -3:
      case -1:
        this.audio.lastBadHtml = message;
        break;
      default:
        break;
    } 
  }
}
