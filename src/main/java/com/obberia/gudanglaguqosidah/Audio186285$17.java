package com.obberia.gudanglaguqosidah;

/**
 * Fills the track info fields from a lookup result and opens dialog 2. A null result shows blank
 * artist, album and year.
 */
final class Audio186285$17 implements TrackInfoListener {

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first, so the loading dialog never stays on screen under the info
		// dialog.
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoLoading();

		this.this$0.trackInfoTitle = this.val$item.title;

		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// The shoutcast field is always cleared, because an item lookup has no stream data.
		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.refreshTrackInfoViews();

		// The flag and the prepared dialog must be set before showDialog(2), which reads them.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
    }

	Audio186285$17(final Audio186285 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	private final AudioItem val$item;

	private final Audio186285 this$0;

}
