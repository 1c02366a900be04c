/*
 * Single callback that GcmAdapter.setHandler stores in a field its subclasses can read.
 */
package com.evsalia.nest;

public interface GcmHandler {
	void onNewToken();
}
