package com.obberia.gudanglaguqosidah;

/**
 * Receives the result of the metadata fetch for an audio item.
 */

final class Audio186284$16 implements MetadataFetchTask.LoadCallback {
	final Audio186284 owner;
	final AudioItem item;

	Audio186284$16(Audio186284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		// The owner processes the loaded stream info for this item.
		owner.showTrackInfo(item, info);
		return;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 record the message; 0, -2 and any other code are ignored.
		switch (code) {
			case -2:
			case 0:
				break;
			case -3:
			case -1:
				owner.lastBadHtml = message;
				break;
		}
		return;
	}
}
