/*
 * An immutable holder passed from CloudClient.sync to onMetaDataList. It keeps the lists it is
 * given, so later changes to them show through the getters.
 */
package sync;

import com.cloudrail.si.types.CloudMetaData;

import java.util.List;

/**
 * What a sync found: the files of the cloud folder and the stored sync records.
 */
public class CloudListing
{
	private final List<CloudMetaData> cloudItems;
	private final List<SyncedFile> syncedItems;

	public CloudListing(List<CloudMetaData> cloudItems, List<SyncedFile> syncedItems)
	{
		this.cloudItems = cloudItems;
		this.syncedItems = syncedItems;
	}

	public List<CloudMetaData> getCloudItems()
	{
		return cloudItems;
	}

	public List<SyncedFile> getSyncedItems()
	{
		return syncedItems;
	}
}
