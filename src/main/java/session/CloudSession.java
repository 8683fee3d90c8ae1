/*
 * An immutable pair that CloudSessionStore saves and CloudClient restores. data may be null when
 * the store holds a provider but no session string.
 */
package session;

/**
 * A stored sign-in: the provider and the session its storage saved.
 */
public class CloudSession
{
	private final String providerName;
	private final String data;

	public CloudSession(String providerName, String data)
	{
		this.providerName = providerName;
		this.data = data;
	}

	public String getProviderName()
	{
		return providerName;
	}

	public String getData()
	{
		return data;
	}
}
