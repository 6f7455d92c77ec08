package net.zenvalin.android.clnt.transfer;

import java.util.List;

import net.zenvalin.android.client.common.ItemFilter;
import net.zenvalin.response.FileEntryResponse;

/**
 * Collects the scanned entries into a list, and stops the scan once the list holds max entries.
 */
class SubtaskCollector implements ItemFilter
{
	private final List items;
	private final int max;

	SubtaskCollector(List items, int max)
	{
		this.items = items;
		this.max = max;
	}

	@Override
	public boolean accept(FileEntryResponse entry)
	{
		if (entry != null)
		{
			items.add(entry);
		}
		return items.size() < max;
	}
}
