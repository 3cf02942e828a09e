package com.obberia.gudanglaguqosidah;

/**
 * Shows the track info dialog with only the information the audio item itself has.
 */

final class Audio186284$18 implements Runnable {
	final Audio186284 owner;
	final AudioItem item;

	Audio186284$18(Audio186284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback path, which uses only the item's own title and description.
		owner.removeDialog(3);
		Audio186284.access$5000(owner);
		Audio186284.access$5200(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio186284.access$4800(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
		return;
	}
}
