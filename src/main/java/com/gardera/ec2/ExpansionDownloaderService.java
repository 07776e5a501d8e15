package com.gardera.ec2;

import java.util.Random;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionDownloaderService extends DownloaderService {
	
	private Random random = new Random();
	
	/**
	 * Negative length throws NegativeArraySizeException.
	 */
	public byte[] randomBytes(int length) {
		byte [] values = new byte[length];
		random.nextBytes(values); 
		return values;
	}

	// Class name of the alarm receiver
	@Override
	public String getAlarmReceiverClassName() {
		return ExpansionAlarmReceiver.class.getName();
	}

	// Base64-encoded licensing public key
	@Override
	public String getPublicKey() {
		return "BASE64_PUBLIC_KEY_PLACEHOLDER";
	}

	// Salt bytes
	@Override
	public byte[] getSALT() {
		// A fresh 20-byte random array on every call, so two calls almost surely differ.
		return randomBytes(20);
	}
	
}
