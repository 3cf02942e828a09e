package com.obberia.gudanglaguqosidah;

/**
 * Callback for a metadata fetch on one item. A successful load is handed to the activity; an error
 * only records the body for some statuses.
 */
final class Audio186285$16 implements MetadataFetchTask.LoadCallback {

    Audio186285$16(final Audio186285 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public void onLoaded(final StreamInfo streamInfo) {
		this.this$0.showTrackInfo(this.val$item, streamInfo);
    }

    @Override
    public void onError(final String bodyHtml, final int errorStatus) {
		// only these two error codes keep the returned body
		switch (errorStatus) {
			// Codes -3 and -1 store the body in lastErrorHtml. Every other code is dropped and
			// leaves the previous value in place.
			case -3:
			case -1:
				this.this$0.lastErrorHtml = bodyHtml;
				break;
			default:
				break;
		}
	}

	private final AudioItem val$item;
	private final Audio186285 this$0;

}
