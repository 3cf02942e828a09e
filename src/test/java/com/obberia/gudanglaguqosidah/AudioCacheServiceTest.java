/*
 * Robolectric tests exercise AudioCacheService through the intents it accepts and the broadcasts
 * it sends back; StreamServer is started once for the class to serve downloads. Before each test,
 * a receiver on the application records every AudioCache broadcast in arrival order. await idles
 * the main looper while polling that record, and statusChanges reads the STATUS extra from the
 * STATUS_CHANGE broadcasts. Robolectric does not run services that are only started, so runStarted
 * takes the next started intent, checks it targets the expected worker and runs that worker by
 * hand. The tests cover downloading, refusals, deletion (also after destroy), saving and loading
 * the cache, and binding.
 */
package com.obberia.gudanglaguqosidah;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, extra and broadcast name in these tests is built from this prefix.
     */
    private static final String PREFIX = "com.obberia.gudanglaguqosidah.";
    private static final String TRACK = "http://localhost:8765/track.mp3";

    private Application app;
    /** AudioCache broadcasts, in the order the test received them. */
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class; no test here stops it.
        StreamServer.start();
    }

    @Before
    public void recordBroadcasts() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One action is added per broadcast status the tests may await.
        for (String status : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + status);
        }
        // An intent filter matches only if it holds all of the intent's categories, so adding
        // DEFAULT lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds an explicit intent for the service, with the action under AudioCache.action and one
     * string extra under the extra prefix, for example DOWNLOAD with FROM_URI set to TRACK.
     */
    private static Intent action(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(PREFIX + "extra." + extra, value);
        return intent;
    }

    private static ServiceController<AudioCacheService> start(Intent intent) {
        // Create, then startCommand with flags 0 and start id 1, which delivers the intent the way
        // the system would.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the worker service that the app asked for, as Android would. */
    private <T extends Service> Intent runStarted(Class<T> workerClass) {
        // Takes the oldest started-service intent; null means the code under test never asked for
        // a worker.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(workerClass.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(workerClass, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Lets the main thread run until the AudioCache broadcast arrives. */
    private Intent await(String status) throws InterruptedException {
        // Gives up after 10 seconds. The download runs on other threads, so the 10 ms sleep
        // between passes lets them make progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The whole list is scanned on each pass, so a broadcast received before an earlier
            // await still counts; this is why DOWNLOADING can be awaited after DOWNLOADED.
            for (Intent intent : received) {
                if ((PREFIX + "AudioCache.broadcast." + status).equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + status + " broadcast");
        // fail throws, so this return is never reached; it is there only because the method must
        // return a value.
        return null;
    }

    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    /** A file at the item's target path, and the item marked cached. */
    private static File cacheFile(AudioCacheService service, String url) throws IOException {
        // An empty file at the target path plus the cached flag is the cached state the delete and
        // already-in-cache tests start from.
        File file = new File(service.getTargetPath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setCached(url, true);
        return file;
    }

    @Test
    public void downloadFetchesRemoteFileIntoCache() throws Exception {
        AudioCacheService service = start(action("DOWNLOAD", "FROM_URI", TRACK)).get();
        // The state is QUEUED right after the start command, before any worker has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(TRACK));
        Intent request = runStarted(FileDownloader.class);
        // The worker is told to write to the same target path that the service reports.
        assertEquals(service.getTargetPath(TRACK), request.getStringExtra(PREFIX + "extra.TO_PATH"));

        Intent downloaded = await("DOWNLOADED");
        assertEquals(TRACK, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertNotNull(await("DOWNLOADING"));
        // This is the full ordered list of STATUS_CHANGE values for a successful download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        assertTrue(service.getItem(TRACK).cached);
        File file = new File(service.getTargetPath(TRACK));
        // The size matches the file under stubs/server/files, and the temporary file is gone once
        // the download ends.
        assertEquals(new File("stubs/server/files/track.mp3").length(), file.length());
        assertFalse(new File(service.getTempPath(TRACK)).exists());
    }

    @Test
    public void downloadOfCachedItemReportsAlreadyInCache() throws Exception {
        // The controller is only created here, so the file can be put in place before the start
        // command arrives.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, action("DOWNLOAD", "FROM_URI", TRACK)).create();
        cacheFile(controller.get(), TRACK);
        controller.startCommand(0, 1);

        Intent intent = await("ALREADY_IN_CACHE");
        assertEquals(controller.get().getTargetPath(TRACK), intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, controller.get().getStatus(TRACK));
        // An item already in the cache starts no worker.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadIsRefusedOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        AudioCacheService service = start(action("DOWNLOAD", "FROM_URI", TRACK)).get();

        // Called directly with the same URL, startDownload returns false, the item is not added
        // and no downloader is started.
        assertFalse(service.startDownload(TRACK, false, false));
        assertFalse(service.contains(TRACK));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadRejectsHtml() throws Exception {
        // This URL serves an HTML page, which the download must refuse by its content type, before
        // it ever reports DOWNLOADING.
        String page = "http://localhost:8765/stream/7.html";
        AudioCacheService service = start(action("DOWNLOAD", "FROM_URI", page)).get();
        runStarted(FileDownloader.class);

        Intent error = await("ERROR");
        assertTrue(error.getStringExtra(PREFIX + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getTargetPath(page)).exists());
        assertFalse(statusChanges().contains("DOWNLOADING"));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, action("DELETE", "FROM_URI", TRACK)).create();
        File file = cacheFile(controller.get(), TRACK);
        controller.startCommand(0, 1);

        Intent deleted = await("DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(controller.get().isCached(TRACK));
        // After the delete, the item is still known to the service, in state READY with cached
        // false.
        assertEquals(CacheItem.CacheState.READY, controller.get().getStatus(TRACK));
    }

    @Test
    public void deleteEndsAfterTheServiceIsDestroyed() throws Exception {
        // Background tasks wait in a paused executor, so destroy happens before the delete task
        // runs; runAll then runs it, and the file must still be removed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, action("DELETE", "FROM_URI", TRACK)).create();
        File file = cacheFile(controller.get(), TRACK);
        controller.startCommand(0, 1);
        controller.destroy();
        background.runAll();

        await("DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheIsLoadedByNewService() throws Exception {
        ServiceController<AudioCacheService> first =
                Robolectric.buildService(AudioCacheService.class, action("SAVE_CACHE", "FILENAME", "test_cache.dat")).create();
        // The map is filled before SAVE_CACHE is delivered, so the saved file holds progress 4321,
        // state PAUSED and cached true.
        first.get().setProgressStatus(TRACK, 4321, CacheItem.CacheState.PAUSED);
        first.get().setCached(TRACK, true);
        first.startCommand(0, 1);
        runStarted(AudioCacheSaver.class);
        assertEquals("test_cache.dat", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        first.destroy();

        AudioCacheService second = start(action("LOAD_CACHE", "FILENAME", "test_cache.dat")).get();
        // The new service holds nothing for TRACK until its loader has run.
        assertFalse(second.contains(TRACK));
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        CacheItem item = second.getItem(TRACK);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(4321, item.progress);
        assertTrue(item.cached);
    }

    @Test
    public void loadOfAnotherFileSavesTheLoadedOneFirst() throws Exception {
        AudioCacheService service = start(action("LOAD_CACHE", "FILENAME", "a.dat")).get();
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        // An item is added after a.dat has loaded, and received is cleared, so the awaits below
        // see only broadcasts from the switch.
        service.setStatus(TRACK, CacheItem.CacheState.STOPPED);
        received.clear();

        // Loading another file first saves a.dat through AudioCacheSaver and then loads b.dat
        // through AudioCacheLoader; the order of the started intents checks this.
        service.requestLoad("b.dat");
        assertEquals("a.dat", runStarted(AudioCacheSaver.class).getStringExtra(PREFIX + "extra.FILENAME"));
        await("SAVED");
        assertEquals("b.dat", runStarted(AudioCacheLoader.class).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("b.dat", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // b.dat was never saved, so its cache is empty; a.dat kept the item
        assertFalse(service.contains(TRACK));
        assertTrue(new File(app.getFilesDir(), "a.dat").length() > 0);
    }

    @Test
    public void boundClientReadsTheMap() {
        ServiceController<AudioCacheService> controller = start(action("DOWNLOAD", "FROM_URI", TRACK));
        Intent bindIntent = new Intent(app, AudioCacheService.class);
        // The binder from onBind is registered for the component, so bindService hands that binder
        // to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), controller.get().onBind(bindIntent));
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds a reference to the service, so the client reads the same map
                // the started service filled.
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Service.BIND_AUTO_CREATE);
        // The connection callback runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.QUEUED, bound[0].getItem(TRACK).state);
        // Target paths lie inside the cache path.
        assertTrue(bound[0].getTargetPath(TRACK).startsWith(bound[0].getCachePath()));
    }
}
