/*
 * Passes the intent that the WeChat SDK returns to UAInterface.wxLoginCallback, which dispatches
 * it to the shared handler, then finishes at once. onNewIntent repeats this for a reused activity
 * and logs any exception instead of letting it escape.
 */
package com.gardera.ec2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UAInterface;

public class WXEntryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UAInterface.wxLoginCallback(getIntent());
		finish();
		Log.i("SimEmpire", "WXEntryActivity onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			UAInterface.wxLoginCallback(intent);
		} catch (Exception ex) {
			Log.e("SimEmpire", "WXEntryActivity could not hand on the answer", ex);
		}
		finish();
		Log.i("SimEmpire", "WXEntryActivity onNewIntent");
	}
}
