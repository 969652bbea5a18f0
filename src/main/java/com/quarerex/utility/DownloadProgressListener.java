/*
 * Callback that receives a download's progress as an int size.
 */
package com.quarerex.utility;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
