/*
 * Stand-in for the SK288KU01 reader, which cannot be attached here: a Robolectric shadow of
 * UsbDeviceConnection that speaks the reader's side of the framed protocol, and attach(), which
 * plugs such a reader into Robolectric's UsbManager. Not the device's firmware.
 */
package com.ixrino.sk288ku01driver.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbDeviceConnection.class)
public class ShadowReader {

	static private final int PACKET = 64;
	static private final String MODEL = "SK-288KU01";

	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int frameLength = 0;
	private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();

	/** Another driver holds the reader's interface, so claiming it fails. */
	public static boolean claimedElsewhere = false;
	/** The reader answers every frame with NAK (0x15). */
	public static boolean naksEverything = false;

	/** Back to a reader that answers and can be claimed; static state outlives a test. */
	public static void reset() {
		claimedElsewhere = false;
		naksEverything = false;
	}

	/** Attaches a reader (vendor 0x23d8, product 0x0285) with or without the app's permission. */
	public static UsbDevice attach(Context context, boolean permitted) {
		UsbInterface usbIf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbIf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
		config.setInterfaces(new UsbInterface[] { usbIf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x23d8, 0x0285, 0, 0, 0,
				null, MODEL, "1.0", new UsbConfiguration[] { config }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override public String getSerial(String packageName) { return null; }
				});
		ShadowUsbManager usb = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
		usb.addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		// Both arguments are ignored. The real call with force true first detaches a kernel
		// driver, but here only claimedElsewhere decides the result.
		return !claimedElsewhere;
	}

	/** IN hands out the next queued packet, -1 when none waits; OUT takes the host's packets. */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			byte[] packet = toHost.poll();
			// The timeout is ignored here: with nothing queued this returns -1 at once, where the
			// real call waits up to timeout milliseconds.
			if (packet == null) {
				return -1;
			}
			System.arraycopy(packet, 0, buffer, 0, Math.min(length, PACKET));
			return Math.min(length, PACKET);
		}
		if (frame.size() == 0) {
			if (buffer[0] != (byte) 0xF2) {
				return length; // the host's ACK (0x06) after a reply
			}
			frameLength = ((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF) + 5;
		}
		frame.write(buffer, 0, length);
		if (frame.size() >= frameLength) {
			byte[] received = Arrays.copyOf(frame.toByteArray(), frameLength);
			frame.reset();
			if (naksEverything || xor(received, frameLength - 1) != received[frameLength - 1]) {
				queue(new byte[] { 0x15 });
			} else {
				queue(new byte[] { 0x06 });
				queue(framed(reply(Arrays.copyOfRange(received, 3, frameLength - 2))));
			}
		}
		return length;
	}

	/** 'P', the command's first two bytes, status "00", then the model name or the rest echoed. */
	private static byte[] reply(byte[] command) {
		byte[] cmd = Arrays.copyOf(command, Math.max(command.length, 2));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'P', cmd[0], cmd[1], '0', '0' }, 0, 5);
		if (cmd.length == 3 && cmd[0] == 0x43 && cmd[1] == (byte) 0x89 && cmd[2] == 0x3A) {
			out.write(MODEL.getBytes(), 0, MODEL.length());
		} else {
			out.write(cmd, 2, cmd.length - 2);
		}
		return out.toByteArray();
	}

	private static byte[] framed(byte[] payload) {
		byte[] f = new byte[payload.length + 5];
		f[0] = (byte) 0xF2;
		f[1] = (byte) (payload.length >> 8);
		f[2] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		f[f.length - 2] = 0x03;
		f[f.length - 1] = xor(f, f.length - 1);
		return f;
	}

	private static byte xor(byte[] bytes, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++) {
			x ^= bytes[i];
		}
		return x;
	}

	/** Splits into zero-padded 64-byte packets. */
	private void queue(byte[] data) {
		for (int at = 0; at < data.length; at += PACKET) {
			toHost.add(Arrays.copyOfRange(data, at, at + PACKET));
		}
	}
}
