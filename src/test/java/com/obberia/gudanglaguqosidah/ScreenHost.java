package com.obberia.gudanglaguqosidah;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for one audio screen under Robolectric, and the user's: starts the stand-in
 * stream server, binds AudioService, opens the screen from the home list, hands each intent that
 * the app starts to its service, runs the main looper, and taps, clicks and reads the screen.
 * The screens' tests extend it; AppStart uses it to bind the player and run started services.
 */
public class ScreenHost {

    /**
     * Served by StreamServer on its port 8765, from the file track.mp3 of its folder; without that
     * file the URL answers 404.
     */
    static final String REMOTE = "http://localhost:8765/track.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    // The binder holds the service only weakly
    final AudioService service;
    private final Class<? extends Activity> screenClass;
    ActivityController<? extends Activity> controller;
    Activity screen;
    private int startId;

    ScreenHost(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        // Starts at most once per JVM, however many hosts or sandboxes there are, since a system
        // property marks the running server.
        StreamServer.start();
        // The host's media: every track lasts 3 s and is ready 0.1 s after it is asked for
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        // Setting up the provider runs its onCreate, which empties MediaStoreProvider.inserted, so
        // each host starts with no inserted files.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Services that copy sounds into external storage's shared folders need it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bind to AudioService gets this binder, so the screen drives the same instance that
        // hand() gives AudioService intents to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /**
     * Runs the main looper's tasks that fall due within that time and moves its clock on; 0 runs
     * only what is due now.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the screen from the home list, as the user does; the services it starts wait */
    void start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home list's rows must follow the order of home_screen_classes; a screen missing from
        // that array gives position -1.
        controller = tapEntry(home, Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(screenClass.getName()));
        screen = controller.get();
    }

    void open() {
        start();
        run();
    }

    void close() {
        // Services started while the screen goes down are handed as well.
        controller.pause().stop().destroy();
        run();
    }

    void restart() {
        close();
        open();
    }

    /** Taps an entry of the home list and starts the screen it opens */
    static ActivityController<? extends Activity> tapEntry(Activity home, int position) {
        ListView list = (ListView) home.findViewById(R.id.list);
        // Only rows laid out as children can be clicked; the position also serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Taking the intent removes it; when the tap started nothing it is null and classOf fails.
        Intent next = shadowOf(home).getNextStartedActivity();
        // The screen gets the intent the home list made, with its extras, and is created, started
        // and resumed.
        return Robolectric.buildActivity(classOf(next, Activity.class), next).setup();
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        try {
            // A class that is not of that kind throws ClassCastException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands an intent that the app started to its service, as Android does */
    void hand(Intent intent) {
        Class<? extends Service> type = classOf(intent, Service.class);
        if (type == AudioService.class) {
            // Each command gets a start id above every earlier one, whatever its service.
            service.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // A new instance each time, run on this thread until the intent is handled.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
        }
    }

    /** Hands the next started intent to its service; null if there is none */
    Intent step() {
        // Lets work posted to the main looper start its services before the next one is taken.
        idle(0);
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            hand(intent);
        }
        return intent;
    }

    /** Hands every started intent to its service, then lets 0.2 s go by; returns the intents */
    List<Intent> run() {
        List<Intent> ran = new ArrayList<Intent>();
        // A handed service may start others; they are handed too, until none waits.
        for (Intent intent = step(); intent != null; intent = step()) {
            ran.add(intent);
        }
        // Twice the 0.1 s the host's tracks take to get ready, so tracks asked for are ready when
        // run returns.
        idle(200);
        return ran;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** A row of the list, scrolled into view */
    View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A row out of view has no view holder until the list is laid out again, which idle(0)
        // lets happen.
        list.scrollToPosition(index);
        idle(0);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Before the screen sets an adapter it has no rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The text of a TextView, null when it is not shown */
    static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Only the view's own visibility counts, not that of its parents.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The text of a TextView of the screen, shown or not (the time blinks while paused) */
    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Services the click starts are handed before this returns.
        run();
    }

    void tap(int index) {
        row(index).performClick();
        run();
    }

    /** Picks an item of the options menu; returns whether the screen handled it */
    boolean menu(int id) {
        boolean handled = shadowOf(screen).clickMenuItem(id);
        run();
        return handled;
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Whether the options menu, as Android prepares it before it shows, has the item checked */
    boolean checked(int id) {
        // Android does this before it shows the menu; no menu is shown here, so the screen's
        // checks are applied by hand.
        screen.onPrepareOptionsMenu(options());
        return options().findItem(id).isChecked();
    }

    /** The refresh item's spinner, null when it does not run */
    View spinner() {
        return MenuItemCompat.getActionView(options().findItem(R.id.refresh));
    }

    /** Long-presses a row and picks its context menu's entry with that title; returns the intents run */
    List<Intent> contextMenu(int index, String title) {
        row(index).performLongClick();
        // The context menu is a platform AlertDialog, unlike the track info, which is the support
        // one.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // The title must be in the menu; the search does not stop at the end of the list.
        while (!title.equals(items.getAdapter().getItem(i).toString())) {
            i++;
        }
        shadowOf(items).performItemClick(i);
        return run();
    }

    /** Opens the track info of a row and waits (5 s at most) for its background task to show it */
    Dialog trackInfo(int index) throws InterruptedException {
        // The context menu also becomes the latest dialog, so only a new support AlertDialog
        // counts.
        Dialog before = ShadowDialog.getLatestDialog();
        contextMenu(index, "Track info");
        // 500 tries 10 ms apart make 5 s; the sleep lets the background task work, and idle(0)
        // runs what it posts to the main looper.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
            idle(0);
        }
        throw new AssertionError("no track info");
    }

    /** The text of the share intent the screen started */
    String shared() {
        // Taking the intent removes it, so a second call sees the next share.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Makes the playlist the screen saved in that file a day and an hour old */
    void ageSavedPlaylist(String name) throws Exception {
        Path saved = app.getFileStreamPath(name).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved), StandardCharsets.UTF_8));
        // 25 h is 90,000,000 ms before now.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(saved, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Hands a playlist manager a LOAD of that file, which holds no saved playlist */
    void loadUnreadablePlaylist(Class<? extends Service> manager, String prefix, String name) throws Exception {
        // "{" is not valid JSON, so the file holds no playlist.
        Files.write(app.getFileStreamPath(name).toPath(), "{".getBytes(StandardCharsets.UTF_8));
        hand(new Intent(prefix + "LOAD", null, app, manager)
                .putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", name));
    }

    /** The user refreshes, and a cancel reaches the playlist manager before it gets to the expand */
    <T extends IntentService> void refreshCancelledBeforeItRuns(Class<T> manager) {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle(0);
        // The expand is taken but not handed, so it waits as it would in the service's queue.
        Intent expand = shadowOf(app).getNextStartedService();
        IntentServiceController<T> controller = Robolectric.buildIntentService(manager, expand).create();
        // The cancel reaches the same instance through onStartCommand before handleIntent runs the
        // expand; its action is the expand's with EXPAND turned into CANCEL.
        controller.get().onStartCommand(new Intent(expand.getAction().replace("EXPAND", "CANCEL")), 0, 1);
        controller.handleIntent();
    }

    /** Whether the sound is in external storage's shared folder and the default sound of its type */
    boolean soundSet(String folder, String name, int type) {
        // A missing file has length 0.
        return new File(Environment.getExternalStoragePublicDirectory(folder), name).length() > 0
                && RingtoneManager.getActualDefaultRingtoneUri(app, type) != null;
    }

    void allowWritingSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user, asked to let the app change system settings, agrees and does so in the settings */
    void agreeToWriteSettings() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the button's handler, which asks for the settings screen.
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Permission is granted before the result comes back, as the user has given it in the
        // settings.
        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }
}
