/*
 * Reports on the owning screen, with a long toast, that the track's info could not be read; no
 * track-info field is changed.
 */
package id.norlavan.gendingjawaoffline;

import android.widget.Toast;

final class Audio243091_ShowInfoError implements Runnable
{
	final Audio243091 owner;
	
	Audio243091_ShowInfoError(Audio243091 owner) { this.owner = owner; }
	
	@Override
	public void run()
	{
		// Dialog 3 is closed before the failure toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
