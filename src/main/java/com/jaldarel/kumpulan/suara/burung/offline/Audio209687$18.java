package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209687$18 implements Runnable {
    
    final Audio209687 this$0;
    
    final AudioItem audioItem;

    Audio209687$18(Audio209687 audio, AudioItem audioitem) {
        super();
        this$0 = audio;
        audioItem = audioitem;
    }


    @Override
    public final void run()
        {		// begin run
            // Unlike the listener path, access$5300 runs here before the fields are filled.
            this$0.removeDialog(3);
            Audio209687.access$5100(this$0);
            Audio209687.access$5300(this$0);

            this$0.trackInfoTitle = audioItem.title;
            // These are the same values the listener sets when trackInfo is null.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.description;

            Audio209687.access$4900(this$0);
            this$0.showingTrackInfo = true;

            this$0.showDialog(2);

        } // end run

}
