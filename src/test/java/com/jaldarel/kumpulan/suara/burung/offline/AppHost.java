/*
 * Built before any screen opens. It registers every bundled track's duration with the shadow
 * MediaPlayer, creates the audio and cache services, keys them by class name, and registers the
 * bind intents the app uses. Tests call run after each user action to drain the main looper and
 * every queued service start. The services map lets run send starts to the shared instances rather
 * than to new ones.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests and the start command: Robolectric's MediaPlayer learns the
 * bundled tracks' lengths, binds reach the app's real services, and the services the app starts
 * are run (a playlist manager's or SetRingtoneService's intent on its own instance, as its worker
 * thread would).
 */
final class AppHost {
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a class name to the single instance that receives both the binds and the start commands
     * for that service.
     */
    private final Map<String, Service> services = new HashMap<>();

    AppHost() throws IOException {
        // Runs first, so the track lengths are known before any player is prepared.
        registerBundledTracks();
        this.audioService = Robolectric.buildService(AudioService.class).create().get();
        this.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        this.services.put(AudioService.class.getName(), this.audioService);
        this.services.put(AudioCacheService.class.getName(), this.cacheService);
        String p = "com.jaldarel.kumpulan.suara.burung.offline.";
        bindOn(new Intent(p + "audio.action.START", null, this.app, AudioService.class), this.audioService);
        // Bind registrations are looked up per intent, so the play-action intent needs its own
        // entry even though it reaches the same service.
        bindOn(new Intent(this.audioService.getPlayAction(), null, this.app, AudioService.class), this.audioService);
        bindOn(new Intent(this.app, AudioCacheService.class), this.cacheService);
    }

    private void bindOn(Intent intent, Service service) {
        // Any bindService call with an equal intent then receives this service's own binder.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this.app, service.getClass()), service.onBind(intent));
    }

    /** Runs the started services' intents and the main looper until nothing is left to do. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && this.services.containsKey(name)) {
                // Robolectric lists a bind among the started services; it starts nothing.
            } else if (this.services.containsKey(name)) {
                // Flags 0 and start id 1 are passed every time, so the shared service sees every
                // start as id 1.
                this.services.get(name).onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())) {
                // A fresh instance for each intent; onHandleIntent is protected, so it is reached
                // by reflection and runs synchronously on the test thread.
                Service manager = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
            // Idling after each start lets that command's broadcasts and posted work run, and any
            // further starts they queue are picked up by this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each bundled Ogg track under assets/<folder>/ with its length, read from its last page. */
    private void registerBundledTracks() throws IOException {
        AssetManager assets = this.app.getAssets();
        for (String entry : assets.list("")) {
            // Robolectric lists the whole tree ("folder/file"); a device lists the folders.
            String[] files = entry.contains("/") ? new String[]{entry} : assets.list(entry);
            for (int i = 0; files != null && i < files.length; i++) {
                String path = entry.contains("/") ? entry : entry + "/" + files[i];
                if (path.endsWith(".ogg")) {
                    // The key is built from the asset's file descriptor, so a player opened on the
                    // same asset finds this entry; the second MediaInfo argument is a zero
                    // preparation delay.
                    try (AssetFileDescriptor afd = assets.openFd(path)) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd),
                                new ShadowMediaPlayer.MediaInfo(oggMillis(assets, path), 0));
                    }
                }
            }
        }
    }

    private static int oggMillis(AssetManager assets, String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assets.open(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        byte[] b = bytes.toByteArray();
        int rate = 0;
        long granule = 0;
        // Scans every byte. The Vorbis identification header sets the sample rate once, and each
        // Ogg page header overwrites granule, so the last page's value wins.
        for (int i = 0; i + 14 < b.length; i++) {
            if (b[i] == 1 && b[i + 1] == 'v' && b[i + 2] == 'o' && b[i + 3] == 'r' && rate == 0) {
                // The sample rate is the little-endian field twelve bytes after the packet type;
                // three bytes cover rates up to 16777215.
                rate = (b[i + 12] & 0xff) | (b[i + 13] & 0xff) << 8 | (b[i + 14] & 0xff) << 16;
            }
            if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') {
                granule = 0;
                // The granule position is eight little-endian bytes at offset six of the page
                // header; walking k downward shifts the high byte in first.
                for (int k = 7; k >= 0; k--) {
                    granule = granule << 8 | (b[i + 6 + k] & 0xff);
                }
            }
        }
        // The final granule counts samples, so 132300 samples at 44100 Hz give 132300*1000/44100 =
        // 3000 ms; multiplying first keeps the milliseconds exact.
        return (int) (granule * 1000 / rate);
    }
}
