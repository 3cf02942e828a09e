package com.obberia.gudanglaguqosidah;

/**
 * Callback to display track info.
 */
final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {

	final Audio186287 audio;
	final AudioItem item;
	
	TrackLoadCallback(final Audio186287 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, final int code) {
		// Only HTTP and bad-page errors store the stream URL. All other errors are ignored here.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
    	case MetadataFetchTask.ERROR_BAD_PAGE:
			audio.lastBadUrl = url;
    		break;
		default:
			break;
		}
	}
}
