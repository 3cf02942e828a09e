/*
 * Closes the DIALOG_GET_TRACK_INFO progress dialog, hides the loading indicator, fills the owner's
 * track info fields from the item and opens DIALOG_TRACK_INFORMATION.
 */
package com.obberia.gudanglaguqosidah;

/**
 * Shows the track info dialog with only the information the audio item itself has.
 */

final class Audio186284_TrackInfoRunnable implements Runnable {
	final Audio186284 owner;
	final AudioItem item;

	Audio186284_TrackInfoRunnable(Audio186284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio186284.DIALOG_GET_TRACK_INFO);
		owner.hideTrackInfoLoading();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and trackInfoShoutcast are cleared so that values from a track shown
		// earlier do not appear.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio186284.DIALOG_TRACK_INFORMATION);
		return;
	}
}
