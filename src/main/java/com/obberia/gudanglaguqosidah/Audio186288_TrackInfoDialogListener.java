/*
 * Fills the track info fields of its Audio186288 owner when a track info lookup answers, then
 * replaces dialog 3 with dialog 2. Title and description always come from the AudioItem; artist,
 * album and year come from the result, or become empty strings when the result is null.
 */
package com.obberia.gudanglaguqosidah;

final class Audio186288_TrackInfoDialogListener implements TrackInfoListener {
    final Audio186288 owner;
    final AudioItem item;

    Audio186288_TrackInfoDialogListener(final Audio186288 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, and the fields are set and the views refreshed before
        // showDialog(2), so the dialog opens with the new values.
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // No information, call it something other than null
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
