/*
 * Passes a MetadataFetchTask result back to the Audio186288 owner for a single AudioItem. A
 * successful load hands the stream info to showTrackInfo together with that item, and some
 * failures record the failing URL on the owner.
 */
package com.obberia.gudanglaguqosidah;

final class Audio186288_TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio186288 owner;
    final AudioItem item;

    Audio186288_TrackLoadCallback(final Audio186288 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final StreamInfo info) {
        // The item captured at construction is paired with the info, so the owner knows which
        // entry the result belongs to.
        owner.showTrackInfo(item, info); 
    }

    @Override
    public final void onError(final String url, final int error) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the stream URL on the owner; every other
        // error is ignored.
        switch (error) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                owner.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
