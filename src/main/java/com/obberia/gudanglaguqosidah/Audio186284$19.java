package com.obberia.gudanglaguqosidah;

import android.widget.Toast;

/**
 * Cancels the progress dialog and tells the user that the track info could not be loaded.
 */

final class Audio186284$19 implements Runnable {
	final Audio186284 owner;

	Audio186284$19(Audio186284 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
