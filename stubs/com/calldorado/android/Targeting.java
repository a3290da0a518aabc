// A plain stand-in of the caller-ID SDK's ad targeting state.
package com.calldorado.android;

public class Targeting
{
	private String singleTarget;
	private boolean ready = true;

	public void clearSingleTarget() { singleTarget = null; }

	public void markNotReady() { ready = false; }

	public boolean isReady() { return ready; }
}
