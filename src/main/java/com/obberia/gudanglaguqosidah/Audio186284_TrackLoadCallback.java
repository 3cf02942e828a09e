/*
 * Passes a successful metadata fetch, together with the item this callback was made for, to the
 * owner's showTrackInfo.
 */
package com.obberia.gudanglaguqosidah;

/**
 * Receives the result of the metadata fetch for an audio item.
 */

final class Audio186284_TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio186284 owner;
	final AudioItem item;

	Audio186284_TrackLoadCallback(Audio186284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
		return;
	}

	@Override
	public final void onError(String url, int code) {
		// Network and missing-URL errors are ignored. HTTP and bad-page errors store the URL in
		// owner.lastBadUrl, and neither case shows anything here.
		switch (code) {
			case MetadataFetchTask.ERROR_NETWORK:
			case MetadataFetchTask.ERROR_NO_URL:
				break;
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				owner.lastBadUrl = url;
				break;
		}
		return;
	}
}
