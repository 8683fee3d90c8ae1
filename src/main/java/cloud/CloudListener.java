package cloud;

import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import session.CloudSession;
import sync.CloudListing;

/**
 * What a CloudClient reports. Each listener overrides the part it needs; the rest do nothing.
 */
public interface CloudListener
{
	/** init restored the stored session, if there was one. */
	default void onClientReady(CloudClient cloudClient) {}

	/** login starts signing in to the provider. */
	default void onLoginStart(CloudClient cloudClient, String ownerId) {}

	/** connect signed in as username. */
	default void onLoggedIn(CloudClient cloudClient, String username) {}

	/** A sign-in was stored as the session for the next start. */
	default void onSession(CloudClient cloudClient, CloudSession session) {}

	/** The sign-in round of login is over: the client holds its session and nothing transfers. */
	default void onDisconnected(CloudClient cloudClient, String ownerId) {}

	/** The provider refused the sign-in, or a sign-in without the user needs one first. */
	default void onLoginFailed() {}

	/** No network is connected. */
	default void onNoNetwork() {}

	/** sync listed the cloud folder and the stored sync records. */
	default void onMetaDataList(CloudClient cloudClient, CloudListing metaAndSyncList) {}

	/** upload has sent progress of total bytes of the named recording. */
	default void onProgress(CloudClient cloudClient, String recording, long progress, long total) {}

	/** upload finished the item. */
	default void onUploadComplete(CloudClient cloudClient, CloudMetaData cmd) {}

	/** Details of a cloud file. */
	default void onFileInfo(CloudClient cloudClient, CloudMetaData newFile) {}

	/** The space used and available at the provider. */
	default void onSpaceAllocation(CloudClient cloudClient, SpaceAllocation spaceAllocation) {}

	/** A call to the provider failed with this message. */
	default void onMessage(CloudClient cloudClient, String message) {}

	/** stop ended the transfers. */
	default void onStopped(CloudClient cloudClient) {}
}
