// A plain stand-in of the caller-ID SDK's network-ready callback.
package core;

public interface NetworkReadyCallback
{
	void onNetworkReady();
}
