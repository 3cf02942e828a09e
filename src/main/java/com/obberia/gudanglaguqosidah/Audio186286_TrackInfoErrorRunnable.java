/*
 * On the main thread, it closes the owner's dialog with id 3 and shows a long toast saying the
 * track info could not be read.
 */
package com.obberia.gudanglaguqosidah;

import android.widget.Toast;

final class Audio186286_TrackInfoErrorRunnable implements Runnable {

    Audio186286_TrackInfoErrorRunnable(final Audio186286 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
	this.owner.removeDialog(3);
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	private final Audio186286 owner;

}
