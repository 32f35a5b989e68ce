/*
 * Robolectric tests of sk288ku01driver against ShadowReader and ShadowUsbPermissionDialog. Each
 * test attaches a reader, sets any failure flags, builds a driver and idles the main looper where
 * a permission answer is pending, then checks GetUsbOpenStatus or ExeCution's code and output.
 * resetReader clears ShadowReader's static flags after each test.
 */
package com.ixrino.sk288ku01driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ixrino.sk288ku01driver.stubs.ShadowReader;
import com.ixrino.sk288ku01driver.stubs.ShadowUsbPermissionDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class sk288ku01driverTest {

	private static final String ACTION = "com.ixrino.sk288ku01driver.test.USB_PERMISSION";
	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

	@After
	public void resetReader() {
		ShadowReader.reset();
	}

	@Test
	public void opensPermittedReader() {
		ShadowReader.attach(context, true);
		assertTrue(new sk288ku01driver(context, ACTION).GetUsbOpenStatus());
	}

	@Test
	public void opensReaderOnceUserAllows() {
		ShadowReader.attach(context, false);
		sk288ku01driver driver = new sk288ku01driver(context, ACTION);
		// This runs the posted permission answer, and only after it can the driver open the
		// reader.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(driver.GetUsbOpenStatus());
	}

	@Test
	public void staysClosedWhenUserDenies() {
		ShadowReader.attach(context, false);
		((ShadowUsbPermissionDialog) Shadow.extract(usbManager)).userDenies = true;
		// userDenies is read only when the posted answer runs, so it just has to be set before
		// idle().
		sk288ku01driver driver = new sk288ku01driver(context, ACTION);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(driver.GetUsbOpenStatus());
	}

	@Test
	public void staysClosedWhenReaderNaksIdentityQuery() {
		// This must be set before the driver is built, because with permission already granted the
		// driver opens, and so queries the reader, inside its constructor.
		ShadowReader.naksEverything = true;
		ShadowReader.attach(context, true);
		assertFalse(new sk288ku01driver(context, ACTION).GetUsbOpenStatus());
	}

	@Test
	public void staysClosedWhenInterfaceIsClaimedElsewhere() {
		ShadowReader.claimedElsewhere = true;
		ShadowReader.attach(context, true);
		sk288ku01driver driver = new sk288ku01driver(context, ACTION);
		assertFalse(driver.GetUsbOpenStatus());
		assertEquals(-1, driver.ExeCution(new int[] { 3 }, new byte[] { 0x43, (byte) 0x89, 0x3A }, new int[1], new byte[300]));
	}

	@Test
	public void exchangesCommandLongerThanOnePacket() {
		ShadowReader.attach(context, true);
		sk288ku01driver driver = new sk288ku01driver(context, ACTION);
		// A 100-byte command makes a 105-byte frame, which goes out as two 64-byte packets. Its
		// 108-byte framed reply also comes back in two packets.
		byte[] command = new byte[100];
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte) i;
		}
		int[] outLen = new int[1];
		byte[] out = new byte[300];
		assertEquals(0, driver.ExeCution(new int[] { command.length }, command, outLen, out));
		// ShadowReader's reply is 'P', command bytes 0 and 1, "00", then bytes 2 to 99, giving 5 +
		// 98 = 103.
		assertEquals(103, outLen[0]);
		byte[] expected = new byte[103];
		System.arraycopy(new byte[] { 'P', 0, 1, '0', '0' }, 0, expected, 0, 5);
		System.arraycopy(command, 2, expected, 5, 98);
		assertArrayEquals(expected, Arrays.copyOf(out, 103));
	}

	@Test
	public void refusesReplyLongerThanOutBuf() {
		ShadowReader.attach(context, true);
		sk288ku01driver driver = new sk288ku01driver(context, ACTION);
		int[] outLen = { 7 };
		// Ten zero bytes draw a 5 + 8 = 13-byte reply, one more than the 12-byte buffer, so the
		// result is -6. The preset 7 in outLen is overwritten with 0.
		assertEquals(-6, driver.ExeCution(new int[] { 10 }, new byte[10], outLen, new byte[12]));
		assertEquals(0, outLen[0]);
	}

	@Test
	public void driverMadeAfterUnplugIsNotConnected() {
		UsbDevice reader = ShadowReader.attach(context, true);
		new sk288ku01driver(context, ACTION);
		// The reader is unplugged after a first driver opened it, so the next driver finds no
		// reader.
		shadowOf(usbManager).removeUsbDevice(reader);
		sk288ku01driver driver = new sk288ku01driver(context, ACTION);
		assertEquals(-1, driver.ExeCution(new int[] { 3 }, new byte[] { 0x43, (byte) 0x89, 0x3A }, new int[1], new byte[300]));
		assertFalse(driver.GetUsbOpenStatus());
	}
}
