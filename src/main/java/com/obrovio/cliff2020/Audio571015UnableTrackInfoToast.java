/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

final class Audio571015UnableTrackInfoToast implements Runnable
{
	private final Audio571015 owner;
	
	Audio571015UnableTrackInfoToast(Audio571015 owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
