package com.obberia.gudanglaguqosidah;

import android.widget.Toast;

/**
 * Failure path: it closes the loading dialog and shows a long toast.
 */
final class Audio186285$19 implements Runnable {

    Audio186285$19(final Audio186285 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
	this.this$0.removeDialog(3);
	Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	private final Audio186285 this$0;

}
