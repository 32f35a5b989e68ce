/*
 * Drives one USB device, picked by vendor and product ID, by exchanging framed commands over bulk
 * endpoints. Connecting looks up the device, asks for permission if needed, opens and claims
 * interface 0, then sends an identity command and checks the reply. Each command is wrapped in a
 * frame, sent in 64-byte packets, and then acknowledged. The response may span several packets, is
 * acknowledged back, and has its payload copied out. The connection, endpoints and frame buffers
 * are static, so every instance shares one device and one exchange at a time.
 */
package com.ixrino.sk288ku01driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class sk288ku01driver {
	
	static private final int VENDOR_ID = 0x23d8;
	static private final int PRODUCT_ID = 0x0285;
	private interface IPermissionListener {
		void onPermissionDenied(UsbDevice d);
	}
	private static UsbManager usbManager;
	private static UsbDevice usbDevice = null;
	private static UsbDeviceConnection usbConnection = null;
	private static UsbEndpoint inEndpoint = null;
	private static UsbEndpoint outEndpoint = null;
	private static int permissionGranted = 0;
	private String appAction;
	private static Context context;
	private static int connectState = 0;
	private static boolean opened;
	
	/**
	 * One bulk packet: every write sends all 64 bytes, zero-padded, and every read asks for 64.
	 */
	private static byte[] transferBuf = new byte[64];
	private static byte[] readBuf = new byte[64];
	/**
	 * Frames are built and reassembled in these 500-byte buffers, which sendFrame zeroes before
	 * each exchange.
	 */
	private static byte[] sendBuf = new byte[500];
	private static byte[] recvBuf = new byte[500];
	private static byte[] resultBuf = new byte[500];
	
	private static int moreToSend = 0;
	private static int offset = 0;
	private static int responseLength = 0;
	private static int packetSize = 64;
	private static int frameLength = 0;
	private int index = 0;
	private int retryCount = 0;
	private int transferResult = 0;
	private String hexDump;
	private String hexByte;
	private int payloadLength = 0;
	/**
	 * Returns the XOR of the first length bytes, with 0 for a length of zero.
	 */
	private static byte xorChecksum(byte[] data, int  length)
    {
		byte XORValue = 0x00;
		for (int i = 0 ; i < length; i++ )
     	{
			XORValue = (byte) (XORValue ^ data[i]);
		}
		return XORValue;
    }
    
	
	/**
	 * Connects right away, so a new instance may already be usable or may have started a
	 * permission request.
	 */
	public sk288ku01driver(Context mContext, String sAppName) 
    {
		context = mContext;
		appAction = sAppName;
		connectState = 0;
		connectDevice();
    } 	
	
	/**
	 * A closed device gets one new connect attempt before the status is reported.
	 */
	public boolean GetUsbOpenStatus() 
    {
		if (opened == false) {
			connectState = 0;
			connectDevice();
		}
		return opened;
    } 
	
	/**
	 * Any nonzero code from sendFrame causes one reconnect, and the command is sent again only if
	 * the reconnect opened the device; otherwise the first error code is returned.
	 */
	public int ExeCution(final int[] InBufLen, byte[] InBuf, int[] OutBufLen,byte[] OutBuf) 
    {
    	int result = sendFrame(InBufLen, InBuf, OutBufLen, OutBuf) ;
    	if (result != 0) {
			connectState = 0;
			connectDevice();
			if (connectState == 1) {
				result = sendFrame(InBufLen, InBuf, OutBufLen, OutBuf);
			} 
		} ;
    	return result;
    }	
	
	/**
	 * Returns 0 on success. It returns -1 when not connected, -2 on a failed write, -3 on a
	 * missing acknowledgement, -4 on a failed read, -5 on an unexpected first response byte, and
	 * -6 on a bad response length.
	 */
	private int sendFrame(final int[] InBufLen, byte[] InBuf, int[] OutBufLen,byte[] OutBuf) {
		moreToSend = 0;
		offset = 0;
		index = 0;
		retryCount = 0;
		transferResult = 0;
		packetSize=64;
		frameLength = 0;
		hexDump="";
		hexByte="";
		payloadLength = 0;
		responseLength = 0;
		while (index < 500) {
			sendBuf[index] = 0;
			recvBuf[index] = 0;
			resultBuf[index] = 0;
			index = index + 1;
		} ;
		if (connectState == 1) {
			//Command Write Package
				payloadLength=InBufLen[0];
				// The frame is 0xF2, two length bytes, the payload, 0x03, and an XOR byte; a
				// 3-byte payload gives frameLength 8.
				frameLength = payloadLength + 5;
				sendBuf[0] = (byte)0xF2;
				sendBuf[1] = (byte)(payloadLength/256);
				sendBuf[2] = (byte)(payloadLength%256);
				
				for ( index = 0; index < payloadLength; index++) {
					sendBuf[index + 3] = InBuf[index];
				}
				sendBuf[index + 3] = 0x03;
				// The checksum slot was zeroed above, so XOR-ing frameLength bytes equals the XOR
				// of every byte before it.
				sendBuf[index + 4] = xorChecksum(sendBuf, frameLength);
	    		if (writeFrame() == 0) {
		    		if (readAck() == 0) {
			    		if (readResponse() == 0) {
			    			// The result of this acknowledgement is not checked, so a failed send
			    			// here does not fail the call.
			    			sendAck();
			    			// Put response back
			    			responseLength -=5;
			    			for ( index = 0; index < responseLength; index++) {
			    				resultBuf[index] = recvBuf[index+3];
			    			}
			    			if ((resultBuf[0] == 0x50 ) || (resultBuf[0] == 0x4E )) {
			    				OutBufLen[0]= 0;	
								if ((responseLength >= 5) && (responseLength <= OutBuf.length)) {
					    			OutBufLen[0] = responseLength;
			    					for ( index = 0; index < responseLength; index++) {
			    						OutBuf[index] = resultBuf[index];
			    					}
									return 0;
								} else {
									return -6;
								}
							} else {
								return -5;
							}
			    		} else {
							return -4;
						}
		    		} else {
						return -3;
					}
	    		} else {
					return -2;
				}
    	  } else {
				return -1;
			}
		}

	/**
	 * For a 150-byte frame it sends bytes 0–63, waits 200 ms, sends 64–127, waits again, and
	 * finally sends 128–149 padded to 64. Exactly 64 bytes left counts as the last packet.
	 */
	private int writeFrame() {
		moreToSend = 1 ;
		offset = 0;
		while (moreToSend == 1 ) {
			if((frameLength - offset) > packetSize) {
				for ( index = 0; index < packetSize; index++) {
					transferBuf[index] = 0;
				} 
				for ( index = 0; index < packetSize; index++) {
					transferBuf[index] = sendBuf[index + offset];
				} 
				transferResult = usbConnection.bulkTransfer(outEndpoint, transferBuf, packetSize, 1000);
				if (transferResult > 0) {
					 try {
						Thread.sleep(200);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					return -1;
				}
				
			} else {
				for ( index = 0; index < packetSize; index++) {
					transferBuf[index] = 0;
				} 
				for ( index = 0; index < (frameLength - offset); index++) {
					transferBuf[index] = sendBuf[index + offset];
				}
				transferResult = usbConnection.bulkTransfer(outEndpoint, transferBuf, packetSize, 1000);
				if (transferResult > 0) {
				} else {
					return -1;
				}
				moreToSend = 0 ;
			}
			offset = offset + packetSize;
			
		} ;
		return 0;
	}
	
	private int sendAck() {
		for ( index = 0; index < packetSize; index++) {
			transferBuf[index] = 0;
		} 
		transferBuf[0] = 0x06;
		transferResult = usbConnection.bulkTransfer(outEndpoint, transferBuf, packetSize, 1000);
		if (transferResult > 0) {
			return 0;
		} else {
			return -1;
		}
	}
	
	/**
	 * The first packet is tried up to 15 times with a 1 s timeout each. Only a negative last
	 * result fails this step.
	 */
	private int readResponse() {
		retryCount = 0;
		while (retryCount < 15 ) {
			transferResult = usbConnection.bulkTransfer(inEndpoint, readBuf, packetSize, 1000 );
			if (transferResult > 0 ) {
				hexDump = "";
				for(byte b : readBuf) {
					hexByte = Integer.toHexString(b & 0xFF);
					if(hexByte.length() == 1) {
						hexByte = '0' + hexByte;
					}
					hexDump = hexDump + hexByte.toUpperCase() + " ";
				}
				break;
			} else {
				retryCount = retryCount + 1 ;
			}				
		} ;
		
		if (transferResult < 0 ) {
			return -1;
		} else {
			for ( index = 0 ; index < packetSize; index++) {
				recvBuf[index] = readBuf[index];
			}

			offset = 0 ;
			// Low length byte is unsigned, as written by sendFrame
			responseLength = (readBuf[1]<<8)+(readBuf[2] & 0xFF)+5;
			if (responseLength > recvBuf.length) {
				return -1;
			}
			if (responseLength > packetSize) {
				while (offset < responseLength - packetSize) {
					transferResult = usbConnection.bulkTransfer(inEndpoint, readBuf, packetSize, 1000);
					if (transferResult > 0) {
						// The index bound keeps the writes inside the 500-byte recvBuf even when
						// the final packet goes past the frame.
						for ( index = 0; index < packetSize && index + offset + packetSize < recvBuf.length; index++) {
							recvBuf[index + offset + packetSize ] = readBuf[index] ;
						}
					} else {
						return -1;
					}
					offset = offset + packetSize;
				}
			}
		}
		return 0;
	}
	/**
	 * Succeeds only when a non-empty packet starting with 0x06 arrives. A zero-length or failed
	 * read gives -1.
	 */
	private int readAck() {
		transferResult = usbConnection.bulkTransfer(inEndpoint, readBuf, packetSize, 1000);
		if (transferResult < 0) {
			return -1;
		} else {
			if (transferResult > 0)
			{
				if  (readBuf[0] == 0x06) { 
					return 0;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Returns 1 only when the device opens and passes the identity check. Any previous connection
	 * is closed first.
	 */
	private int connectDevice() {
		opened = false;
		usbManager = null;
		usbDevice = null;
		if (usbConnection != null) usbConnection.close();
		usbConnection = null;
		inEndpoint = null;
		outEndpoint = null;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);		
		findDevice(new IPermissionListener() {
			@Override public void onPermissionDenied(UsbDevice d) {
				// Permission is asked for asynchronously. permissionGranted is still 0 here, so
				// openDeviceConnection fails on this pass, and a later connect uses the granted
				// permission.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(appAction), 0);
				context.registerReceiver(permissionReceiver, new IntentFilter(appAction));
				usbManager.requestPermission(d, pi);
			}
		});
		
		if (openDeviceConnection() == 1) {
			// This has to be set before checkDeviceName, because sendFrame refuses to send unless
			// connectState is 1. It stays at 1 even if the identity check fails.
			connectState = 1;
			opened = true;
		} else {
			return 0;
		}

		if (checkDeviceName() == 0) {
			opened = true;
			return 1;
		} else {
			opened = false;
			return 0;
		}		
	}
	
	/**
	 * Returns 0 when permission is missing or the device can't be opened and claimed. Any endpoint
	 * not IN is taken as OUT; the last one found wins.
	 */
	private static int openDeviceConnection() {
		if(permissionGranted == 1) {
			usbConnection = usbManager.openDevice(usbDevice);
			if(usbConnection != null && usbConnection.claimInterface(usbDevice.getInterface(0), true)) {
				UsbInterface usbIf = usbDevice.getInterface(0);
				for(int i=0; i<usbIf.getEndpointCount(); i++) {
					if(usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = usbIf.getEndpoint(i); else outEndpoint = usbIf.getEndpoint(i);
				}
			} else {
				return 0;
			}
		}else {
			return 0;
		}
		return 1;
	}

	/**
	 * Sends a fixed 3-byte command and accepts the device only if the reply is 0x50 and matches
	 * fixed bytes at positions 5, 6 and 8 to 11; position 7 is not checked.
	 */
	private int checkDeviceName() {
		byte[] OutBuf = new byte[300];
		int[] OutBufLen = new int[2];
		OutBufLen[0]= 0;	
		OutBufLen[1]= 0;	
		
		int[] InBufLen = new int[2];
		InBufLen[0]= 3;	
		InBufLen[1]= 0;		
		
		byte[] InBuf= new byte[3];
		InBuf[0]= 0x43;
		InBuf[1]= (byte) 0x89;
		InBuf[2]= 0x3A;
		
		if (sendFrame(InBufLen, InBuf, OutBufLen, OutBuf) == 0) {
			if ((OutBuf[0] == 0x50 ) && (OutBuf[5] == 0x53 )&&
				(OutBuf[6] == 0x4B ) && (OutBuf[8] == 0x32 ) && 
				(OutBuf[9] == 0x38 ) && (OutBuf[10] == 0x38 )&&
				(OutBuf[11] == 0x4B )
			   ) {
					return 0;
			} else {
					return -1;
			}
		} else {
				return -1;
		}
	}
	
	/**
	 * Takes the first attached device with the matching IDs. permissionGranted is cleared first,
	 * so it reflects only the current lookup, and it stays 0 when no device matches.
	 */
	private static void findDevice(IPermissionListener listener) {
		permissionGranted = 0;
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviter = deviceList.values().iterator();
		while (deviter.hasNext()) {
			UsbDevice d = deviter.next();
			if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID) {
				usbDevice = d;
				if (!usbManager.hasPermission(d)) {
					listener.onPermissionDenied(d);
				} else {
					permissionGranted = 1;
				}
				return;
			}
		}
	}
	/**
	 * The denial callback does nothing, so a refused permission only leaves the device unopened.
	 */
	private BroadcastReceiver permissionReceiver = new PermissionReceiver(new IPermissionListener() {
		@Override public void onPermissionDenied(UsbDevice d) {}
	});
	private class PermissionReceiver extends BroadcastReceiver {
		private final IPermissionListener listener;
		public PermissionReceiver(IPermissionListener permissionListener) { listener = permissionListener; }
		@Override public void onReceive(Context context, Intent intent) {
			// Unregisters on every broadcast, so each permission request handles a single reply.
			sk288ku01driver.context.unregisterReceiver(this);
			if (intent.getAction().equals(appAction)) {
				if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					listener.onPermissionDenied(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
				}
				else permissionGranted = 1;
			}
		}
	}
}
