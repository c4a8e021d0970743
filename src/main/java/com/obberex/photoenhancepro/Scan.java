package com.obberex.photoenhancepro;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class Scan
{
	/**
	 * Each scan keeps its own connection, so a doScan started before an earlier scan completes
	 * leaves the earlier callbacks acting on their own connection.
	 */
	public static void doScan(Context context, final String path) {

		final MediaScannerConnection[] msc = new MediaScannerConnection[1];
		msc[0] =  new  MediaScannerConnection (context,
				new MediaScannerConnection.MediaScannerConnectionClient() {

					@Override
					public void onMediaScannerConnected() {

						msc[0].scanFile(path, null);

					}

					@Override
					public void onScanCompleted(String thisPath, Uri uri) {

						// disconnect once the requested file has been scanned
						if(thisPath.equals(path)) msc[0].disconnect();
					}
				});

		msc[0].connect();

	}
}
