/*
 * Receives broadcasts and passes each intent to the library's marshaller, which decides whether
 * ExpansionDownloaderService needs to be started.
 */
package com.gardera.ec2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ExpansionAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Hands the alarm over to the expansion downloader service
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the error is only printed and onReceive returns without
			// starting the service.
			e.printStackTrace();
		}
	}

}
