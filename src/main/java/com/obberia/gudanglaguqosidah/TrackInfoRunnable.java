/*
 * Shows dialog 2 after removing dialog 3, using only the item's title and description; no fetched
 * metadata is used.
 */
package com.obberia.gudanglaguqosidah;

/**
 * Displays track info.
 */
final class TrackInfoRunnable implements Runnable {

	final Audio186287 audio;
	final AudioItem item;

	TrackInfoRunnable(final Audio186287 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
        audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from a track shown earlier do
		// not appear.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
