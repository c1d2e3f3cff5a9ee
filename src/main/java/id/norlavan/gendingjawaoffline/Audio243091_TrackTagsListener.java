/*
 * Turns the result of a tag read into the owner's track-info fields and opens dialog 2. Title and
 * description always come from the AudioItem, never from the tags, and the shoutcast field is
 * always emptied; a null result is treated as a track without tags. Unlike ShowUntaggedInfo, the
 * previous info dialog is removed only after showingTrackInfo is set.
 */
package id.norlavan.gendingjawaoffline;

final class Audio243091_TrackTagsListener implements TrackTagsListener
{
	final Audio243091 owner;
	final AudioItem item;
	
	Audio243091_TrackTagsListener(Audio243091 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTagsReady(TrackTags meta)
	{
		owner.removeDialog(3);
		owner.disableTrackInfoDialogListeners();
		owner.trackInfoTitle = item.title;
		// Missing tags blank artist, album and year, so values from an earlier track are not
		// shown.
		if (meta != null)
		{
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		}
		else owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Listeners are off while the fields change and come back on before dialog 2 is shown.
		owner.enableTrackInfoDialogListeners();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(2);
	}
}
