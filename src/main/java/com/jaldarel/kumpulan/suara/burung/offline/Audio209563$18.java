package com.jaldarel.kumpulan.suara.burung.offline;

 /**
  * Fallback with no track info: only the title and description come from the item.
  */
 final class Audio209563$18 implements Runnable {
    final Audio209563 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio209563.access$5100(audio);
        // Runs before the fields are assigned, whereas the listener path calls it after them.
        Audio209563.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio209563.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

     Audio209563$18(Audio209563 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;


    }
}
