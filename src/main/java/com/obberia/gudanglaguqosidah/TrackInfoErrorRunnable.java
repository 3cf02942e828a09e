/*
 * Closes dialog 3 on Audio186287 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.obberia.gudanglaguqosidah;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio186287 audio;

	TrackInfoErrorRunnable(final Audio186287 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
