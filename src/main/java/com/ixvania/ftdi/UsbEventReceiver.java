/*
 * Passes USB attach and detach broadcasts to the Ftdi_reader given at construction. Every
 * broadcast is logged first, and any other action is ignored.
 */
package com.ixvania.ftdi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbEventReceiver extends BroadcastReceiver {

    private static final String TAG = "UsbEventReceiver: ";
    private final Ftdi_reader reader;

    public UsbEventReceiver(Ftdi_reader reader) {
        this.reader = reader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() may return null, so the equals calls are made on the constants, which cannot
        // be null.
        Log.d(TAG,"Context: "+ context.getClass().getSimpleName() + "Action: " +intent.getAction()+"\n");
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
        {
                reader.ReceiveAttachedEvent(intent);
        }
        else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
        {
            reader.ReceiveDetachedEvent(intent);
        }

    }
}
