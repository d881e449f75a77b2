package com.obrovio.cliff2020;

/**
 * Passes results to its owner for the item it was created with.
 */
final class Audio571015ItemListener implements ShoutcastInfoTask.ResultListener
{
	private final Audio571015 owner;
	private final AudioItem item;
	
	Audio571015ItemListener(Audio571015 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats itemResult)
	{
		owner.showTrackInfo(item, itemResult);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only these two codes record the html. All other errors are ignored.
		if (statusCode == -3 || statusCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
};
