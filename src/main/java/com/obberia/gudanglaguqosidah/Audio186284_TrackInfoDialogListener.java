package com.obberia.gudanglaguqosidah;

/**
 * Fills in the track info fields once the additional information about the
 * track is loaded, then shows the track info dialog.
 */

final class Audio186284_TrackInfoDialogListener implements TrackInfoListener {
	final Audio186284 owner;
	final AudioItem item;

	Audio186284_TrackInfoDialogListener(Audio186284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes the progress dialog first so it is not left open under the info dialog.
		owner.removeDialog(Audio186284.DIALOG_GET_TRACK_INFO);
		owner.hideTrackInfoLoading();
		// Title and description always come from the item, whatever the lookup returned.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings are used so the dialog never receives null fields when no track info
			// exists.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on both paths: the tag lookup has no stream data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The owner helpers run in this order here; the order differs from the Runnable version.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio186284.DIALOG_TRACK_INFORMATION);
		return;
	}
}
