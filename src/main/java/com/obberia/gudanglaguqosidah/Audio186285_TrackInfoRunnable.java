/*
 * Shows an Audio186285 item's track-info dialog without reading any tags. It ends the loading
 * state, puts the item's title and description into the owner's fields, blanks the other fields,
 * refreshes the views and shows the dialog.
 */
package com.obberia.gudanglaguqosidah;

final class Audio186285_TrackInfoRunnable implements Runnable {

    Audio186285_TrackInfoRunnable(final Audio186285 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
	this.owner.removeDialog(3);
	this.owner.hideTrackInfoLoading();

	this.owner.prepareTrackInfoDialog();

	this.owner.trackInfoTitle = this.item.title;

	// No tags are read here, so blanking these keeps the previous track's values from showing.
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";

	this.owner.trackInfoShoutcast = "";

	this.owner.trackInfoDescription = this.item.description;

	this.owner.refreshTrackInfoViews();

	this.owner.showingTrackInfo = true;
	this.owner.showDialog(2);
    }

	private final AudioItem item;
	private final Audio186285 owner;

}
