/*
 * Shows the track info dialog for an AudioItem without looked-up metadata: only the title and
 * description come from the item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.obberia.gudanglaguqosidah;

final class Audio186288_TrackInfoRunnable implements Runnable {
    final Audio186288 owner;
    final AudioItem item;

    Audio186288_TrackInfoRunnable(final Audio186288 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        // Unlike the dialog listener, this calls prepareTrackInfoDialog before the fields are set;
        // refreshTrackInfoViews afterwards pushes the new values into the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
