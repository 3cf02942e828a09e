/*
 * Fills Audio186287's track-info fields from the item's title and description plus a fetched
 * TrackInfo, refreshes the views, then replaces dialog 3 with dialog 2.
 */
package com.obberia.gudanglaguqosidah;

/**
 * Displays track info by invoking the next dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {

	final Audio186287 audio;
	final AudioItem item;

	TrackInfoDialogListener(final Audio186287 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.trackInfoShowing = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
