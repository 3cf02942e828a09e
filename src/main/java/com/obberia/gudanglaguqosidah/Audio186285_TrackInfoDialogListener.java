/*
 * Shows the tags read for one track of an Audio186285 screen. It ends the loading state and copies
 * the item's title and description, plus the read artist, album and year, into the owner's
 * track-info fields. It then refreshes the views and opens the track-info dialog.
 */
package com.obberia.gudanglaguqosidah;

final class Audio186285_TrackInfoDialogListener implements TrackInfoListener {

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.hideTrackInfoLoading();

		this.owner.trackInfoTitle = this.item.title;

		// When the read failed, the tags are blanked so the previous track's values do not show.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		// No tag reader fills this field, so it is always cleared.
		this.owner.trackInfoShoutcast = "";

		this.owner.trackInfoDescription = this.item.description;

		this.owner.refreshTrackInfoViews();

		this.owner.showingTrackInfo = true;
		// The fields are filled before the dialog is prepared and shown.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
    }

	Audio186285_TrackInfoDialogListener(final Audio186285 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final AudioItem item;

	private final Audio186285 owner;

}
