/*
 * Callback that is told whether a share finished successfully.
 */
package com.torsato.shared.sharing;

public interface SharingListener
{
	void onSharingFinished(boolean success);
}
