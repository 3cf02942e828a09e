package com.obberia.gudanglaguqosidah;

import android.widget.Toast;

/**
 * Cancels the progress dialog and tells the user that the track info could not be loaded.
 */

final class Audio186284_TrackInfoErrorRunnable implements Runnable {
	final Audio186284 owner;

	Audio186284_TrackInfoErrorRunnable(Audio186284 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only the progress dialog is removed; the info fields and showingTrackInfo keep their
		// values.
		owner.removeDialog(Audio186284.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
