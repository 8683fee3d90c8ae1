/*
 * An immutable record whose syncedAt is in milliseconds: either the time an upload ended or, from
 * reconcile, the file's content time.
 */
package sync;

/**
 * The record of one uploaded recording: its name and when its upload finished.
 */
public class SyncedFile
{
	private final String name;
	private final long syncedAt;

	public SyncedFile(String name, long syncedAt)
	{
		this.name = name;
		this.syncedAt = syncedAt;
	}

	public String getName()
	{
		return name;
	}

	public long getSyncedAt()
	{
		return syncedAt;
	}
}
