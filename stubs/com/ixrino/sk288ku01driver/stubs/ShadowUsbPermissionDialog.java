/*
 * Stand-in for the system's USB permission dialog: a Robolectric UsbManager shadow whose
 * requestPermission answers as the user would, once the main looper runs. The user allows,
 * unless a test sets userDenies.
 */
package com.ixrino.sk288ku01driver.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionDialog extends ShadowUsbManager {

	public boolean userDenies = false;

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		// The system answers when the user taps, but here the reply waits only for the main looper
		// to be idled.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!userDenies) {
				grantPermission(device);
			}
			Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, !userDenies);
			try {
				pi.send(RuntimeEnvironment.getApplication(), 0, answer);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
