package com.obberex.photoenhancepro;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class Scan
{
	/**
	 * Static and shared: a doScan started before an earlier scan completes replaces it, so older
	 * callbacks act on the newer connection.
	 */
	static MediaScannerConnection msc;

	public static void doScan(Context context, final String path) {

		msc =  new  MediaScannerConnection (context,
				new MediaScannerConnection.MediaScannerConnectionClient() {

					@Override
					public void onMediaScannerConnected() {

						msc.scanFile(path, null);

					}

					@Override
					public void onScanCompleted(String thisPath, Uri uri) {

						// disconnect once the requested file has been scanned
						if(thisPath.equals(path)) msc.disconnect();
					}
				});

		msc.connect();

	}
}
