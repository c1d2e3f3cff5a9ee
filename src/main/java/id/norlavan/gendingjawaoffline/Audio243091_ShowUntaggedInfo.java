/*
 * Shows dialog 2 for a track whose tags are not read, filling the owner's track-info fields from
 * the AudioItem alone. Dialog 3 and the previous info dialog are removed first, the listeners stay
 * off while the fields change, and showingTrackInfo is set just before showDialog(2).
 */
package id.norlavan.gendingjawaoffline;

final class Audio243091_ShowUntaggedInfo implements Runnable
{
	final Audio243091 owner;
	final AudioItem item;
	
	Audio243091_ShowUntaggedInfo(Audio243091 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.disableTrackInfoDialogListeners();
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Without tags, only the item's own title and description are shown, and every other field
		// is blank.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
		owner.enableTrackInfoDialogListeners();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
