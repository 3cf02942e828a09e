/*
 * Checks that the ringtone service copies an asset into the public ringtones folder, records it in
 * the media store and makes it the default ringtone, and that a missing file leads to an error
 * broadcast with no default set. MediaStoreProvider is registered under the media store authority
 * and keeps every inserted row. setAs builds the intent, runs the service's handler on the test
 * thread and returns the action of the last broadcast sent, which the tests compare with the
 * service's broadcast constants.
 */
package com.obberia.gudanglaguqosidah;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store, as far as the service uses it: it lists the inserted files */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so tests can read the rows without the provider instance. onCreate empties it,
         * so each registration starts with no rows.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is the list size after adding, so the first insert answers with id 1, which
            // setsAnAssetAsRingtone expects.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        /**
         * Only insert is used by these tests; the other operations find nothing and change
         * nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String setAs(SetRingtoneService service, AudioItem item, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, AudioServiceTest.FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Called directly, so the copy, the insert and the broadcast are all done when it returns.
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(service.getApplication()).getBroadcastIntents();
        // Only the newest broadcast counts; with none sent, get(-1) throws
        // IndexOutOfBoundsException and the test fails.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsAnAssetAsRingtone() {
        // Registered before the service is built, so the service's inserts reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem chime = new AudioItem("morning_chime.ogg", "Morning chime", "", AudioItem.TrackType.ASSET);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setAs(service, chime, RingtoneManager.TYPE_RINGTONE));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_chime.ogg");
        assertTrue(copy.length() > 0);
        ContentValues values = MediaStoreProvider.inserted.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Id 1 follows from this being the first insert into the freshly created provider.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingFileBroadcastsError() {
        // No provider is registered, and the path names no file.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem gone = new AudioItem("/nowhere/gone.mp3", "Gone", "", AudioItem.TrackType.FILE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, setAs(service, gone, RingtoneManager.TYPE_ALARM));
        // Null shows the failed request left the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
