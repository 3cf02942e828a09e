package com.obberia.gudanglaguqosidah;

/**
 * Callback for a metadata fetch on one item. A successful load is handed to the activity; an error
 * only records the body for some statuses.
 */
final class Audio186286_TrackLoadCallback implements MetadataFetchTask.LoadCallback {

    /**
     * Bound to one item; each successful load is shown against that item.
     */
    Audio186286_TrackLoadCallback(final Audio186286 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(final StreamInfo streamInfo) {
		// The owner receives the item with the stream info, not just the info.
		this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public void onError(final String url, final int errorStatus) {
		// only these two error codes keep the stream URL
		switch (errorStatus) {
			// Both store the URL in lastBadUrl. Every other code is dropped and
			// leaves the previous value in place.
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				this.owner.lastBadUrl = url;
				break;
			default:
				break;
		}
	}

	private final AudioItem item;
	private final Audio186286 owner;

}
