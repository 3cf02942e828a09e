package com.obberia.gudanglaguqosidah;

/**
 * Fills in the track info fields once the additional information about the
 * track is loaded, then shows the track info dialog.
 */

final class Audio186284$17 implements TrackInfoListener {
	final Audio186284 owner;
	final AudioItem item;

	Audio186284$17(Audio186284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the loaded details.
		owner.removeDialog(3);
		Audio186284.access$5000(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			// Empty strings are used so the dialog never receives null fields when no track info
			// exists.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		// The owner helpers run in this order here; the order differs from the Runnable version.
		Audio186284.access$4800(owner);
		owner.showTrackInfo = true;
		Audio186284.access$5200(owner);
		owner.showDialog(2);
		return;
	}
}
