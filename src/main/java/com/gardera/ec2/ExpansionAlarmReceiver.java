package com.gardera.ec2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import c.b.a.c.a.a.d_2;

public class ExpansionAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Hands the alarm over to the expansion downloader service
			d_2.a(context, intent, ExpansionDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e) {
			// Only printed: onReceive then returns normally, and the alarm is not passed on.
			e.printStackTrace();
		}
	}

}
