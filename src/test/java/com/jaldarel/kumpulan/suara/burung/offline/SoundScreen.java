/*
 * Test helper that builds one audio screen with a fresh AppHost, runs the host once the activity
 * is set up, and then gives tests row access and long-press menu picks on the screen's
 * RecyclerView. choose reads the menu from the latest dialog. tag registers metadata under a data
 * source derived from a bundled asset's descriptor and offset.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A sound screen opened in the test host; a user's long-press menu on its rows. */
final class SoundScreen<A extends Activity> {
    final AppHost host;
    final A screen;

    SoundScreen(Class<A> type) throws Exception {
        host = new AppHost();
        screen = Robolectric.buildActivity(type).setup().get();
        host.run();
    }

    AudioItem item(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The cast assumes every screen uses a TrackListAdapter whose rows are AudioItem objects.
        return (AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(position);
    }

    /** Long-presses a track row and taps the menu entry with the given text. */
    void choose(int position, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // laid-out positions can be chosen.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched on their resolved text. Every match is clicked, and nothing
            // happens when no entry matches.
            if (menu.getAdapter().getItem(i).toString().equals(screen.getString(entry))) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
            }
        }
        idle();
    }

    /** Gives a bundled track the tags its file carries, as the media framework would read them. */
    void tag(String asset, String artist, String album, String date) throws Exception {
        AssetFileDescriptor fd = screen.getAssets().openFd(asset);
        // The transform is global and turns a descriptor and offset into a key such as "asset at
        // 1234". The tags only apply if the screen's retriever resolves the same descriptor and
        // offset to the same key.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_DATE, date);
    }

    /**
     * Drains the tasks queued on the main looper, so work posted by a UI step runs before the next
     * step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
