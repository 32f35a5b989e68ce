/*
 * Runs the driver as an app would, under Robolectric with a ShadowReader attached but not yet
 * permitted. It builds the driver and idles the main looper so the permission answer arrives, then
 * sends two commands and prints each ExeCution result and reply in hex.
 */
package com.ixrino.sk288ku01driver.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixrino.sk288ku01driver.sk288ku01driver;
import com.ixrino.sk288ku01driver.stubs.ShadowReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app does with the driver, on the reader stand-in: mvn -q test -Dtest=ReaderExample */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowReader.attach(context, false);
		sk288ku01driver reader = new sk288ku01driver(context, "com.ixrino.sk288ku01driver.example.USB_PERMISSION");
		shadowOf(Looper.getMainLooper()).idle(); // the user answers the permission dialog
		System.out.println("GetUsbOpenStatus: " + reader.GetUsbOpenStatus());

		// Eighty digits are more than one 64-byte packet holds. The reply is 'P', bytes 0 and 1,
		// "00" and the other 78 bytes, which comes to 83 bytes.
		byte[] longCommand = new byte[80];
		for (int i = 0; i < longCommand.length; i++) {
			longCommand[i] = (byte) (0x30 + i % 10);
		}
		for (byte[] command : new byte[][] { { 0x43, (byte) 0x89, 0x3A }, longCommand }) {
			int[] outLen = new int[2];
			byte[] out = new byte[300];
			// Slot 0 carries the length in and out.
			int result = reader.ExeCution(new int[] { command.length, 0 }, command, outLen, out);
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < outLen[0]; i++) {
				hex.append(String.format("%02X ", out[i]));
			}
			System.out.println("ExeCution: " + result + ", OutBufLen " + outLen[0] + ": " + hex);
		}
	}
}
