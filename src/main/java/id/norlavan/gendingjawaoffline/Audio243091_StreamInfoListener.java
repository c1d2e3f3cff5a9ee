/*
 * Connects a stream metadata fetch back to the owner screen. The metadata goes to showTrackInfo
 * together with the item it was fetched for, and some failures keep the page body in lastBadHtml.
 */
package id.norlavan.gendingjawaoffline;

final class Audio243091_StreamInfoListener implements MetadataFetchTask.Listener
{
	final Audio243091 owner;
	final AudioItem item;
	
	Audio243091_StreamInfoListener(Audio243091 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onInfoReady(StreamMetadata meta)
	{
		owner.showTrackInfo(item, meta);
	}

	@Override
	public void onLoadError(String html, int result)
	{
		switch (result)
		{
		// Only results -3 and -1 keep the page body in lastBadHtml; other codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
	
}
