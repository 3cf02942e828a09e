package com.obberia.gudanglaguqosidah;

/**
 * Fallback used when no track info is available. Only the item's own title and description are
 * shown.
 */
final class Audio186286$18 implements Runnable {

    Audio186286$18(final Audio186286 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public void run() {
	this.this$0.removeDialog(3);
	this.this$0.hideTrackInfoLoading();

	// Here the dialog is prepared before the fields are filled, unlike the listener variant.
	// Reordering these steps changes what the prepare step sees.
	this.this$0.prepareTrackInfoDialog();

	this.this$0.trackInfoTitle = this.val$item.title;

	this.this$0.trackInfoArtist = "";
	this.this$0.trackInfoAlbum = "";
	this.this$0.trackInfoYear = "";

	this.this$0.trackInfoShoutcast = "";

	this.this$0.trackInfoDescription = this.val$item.description;

	this.this$0.refreshTrackInfoViews();

	this.this$0.showingTrackInfo = true;
	this.this$0.showDialog(2);
    }

	private final AudioItem val$item;
	private final Audio186286 this$0;

}
