/*
 * Reports a failed track info lookup to the user: it removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.obberia.gudanglaguqosidah;

import android.widget.Toast;

final class Audio186288_TrackInfoErrorRunnable implements Runnable {
    final Audio186288 owner;

    Audio186288_TrackInfoErrorRunnable(final Audio186288 owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
