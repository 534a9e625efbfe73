/*
 * Checks FtdiActivity against the Sensor objects and FTDI devices that HostExample.plugIn
 * registers with Robolectric's UsbManager. Each test plugs its sensors in first, then creates a
 * reader, or creates it first and announces a device by broadcast, and polls GetAttachedSensors
 * until the expected serial appears. The expected listings, return values and GetError messages
 * pin down how the reader parses identification lines, reports permission, write and read
 * failures, and how Close and Terminate end a sensor. Terminate runs after every test, so no
 * reader or receiver outlives a test.
 */
package com.ixvania.ftdi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.FenriRex.IxvaniaPupil.BuildConfig;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbManager;

import host.HostExample;
import standin.Sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtdiActivityTest {
    /**
     * Six comma-separated fields; SCHOOL_LISTED is how the reader is expected to list them: an
     * array per sensor of its fields as quoted strings.
     */
    private static final String SCHOOL_ID = "Thermometer,2.1,2024,SchoolLab,SCH0001,C";
    private static final String SCHOOL_LISTED = "[[\"Thermometer\",\"2.1\",\"2024\",\"SchoolLab\",\"SCH0001\",\"C\"]]";
    private static final byte[] DATA = {0x10, 0x20, 0x30};
    /**
     * JUnit builds a new instance for each test, so each test gets its own FtdiActivity. Sensor's
     * map is static, though, and keeps sensors from earlier tests until their serial is plugged in
     * again.
     */
    private final FtdiActivity ftdi = new FtdiActivity();
    private Activity activity;
    private UsbManager usbManager;
    private ShadowUsbManager usb;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        usb = shadowOf(usbManager);
    }

    /**
     * Terminate sends 'T',0 to each listed sensor and unregisters the reader's receivers, so
     * nothing carries into the next test.
     */
    @After
    public void tearDown() {
        ftdi.Terminate();
    }

    private UsbDevice plugIn(int address, String serialNumber, String idLine, boolean permitted) {
        return HostExample.plugIn(usb, address, serialNumber, idLine, DATA, permitted);
    }

    /**
     * Creates the school reader after the caller has plugged sensors in, and returns the listing
     * once the serial shows up or five seconds have passed.
     */
    private String schoolReaderWith(String serialNumber) {
        ftdi.CreateSchoolReader(activity, BuildConfig.APPLICATION_ID);
        return HostExample.awaitSensors(ftdi, serialNumber, true);
    }

    @Test
    public void schoolReaderIdentifiesPermittedSensor() {
        plugIn(1, "SCH0001", SCHOOL_ID, true);
        assertEquals(SCHOOL_LISTED, schoolReaderWith("SCH0001"));
        assertEquals("", ftdi.GetError());
    }

    @Test
    public void homeReaderSplitsTabSeparatedFields() {
        plugIn(1, "HOM0001", "Hygrometer\t1.0\t2024\tHome\tHOM0001\t%", true);
        ftdi.CreateHomeReader(activity, BuildConfig.APPLICATION_ID);
        assertEquals("[[\"Hygrometer\",\"1.0\",\"2024\",\"Home\",\"HOM0001\",\"%\"]]",
                HostExample.awaitSensors(ftdi, "HOM0001", true));
    }

    @Test
    public void sensorWithoutPermissionIsIdentifiedOnceGranted() {
        // The unpermitted sensor is plugged in first; the reader must still list SCH0001 without
        // it and add SCH0002 only after the grant.
        UsbDevice waiting = plugIn(2, "SCH0002", "Voltmeter,1.4,2023,SchoolLab,SCH0002,V", false);
        plugIn(1, "SCH0001", SCHOOL_ID, true);
        assertEquals(SCHOOL_LISTED, schoolReaderWith("SCH0001"));
        usbManager.grantPermission(waiting);
        assertTrue(HostExample.awaitSensors(ftdi, "SCH0002", true).contains("SCH0001"));
    }

    @Test
    public void attachedSensorIsIdentifiedAndDetachedDropsOut() {
        ftdi.CreateSchoolReader(activity, BuildConfig.APPLICATION_ID);
        // The device is added after the reader exists, so only the ATTACHED broadcast can make the
        // reader notice it.
        UsbDevice device = plugIn(1, "SCH0001", SCHOOL_ID, true);
        HostExample.broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        assertEquals(SCHOOL_LISTED, HostExample.awaitSensors(ftdi, "SCH0001", true));
        // Removing the device first makes FT_Device.isOpen false, since it checks UsbManager's
        // device list, before the DETACHED broadcast reaches the reader.
        usb.removeUsbDevice(device);
        HostExample.broadcast(activity, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertEquals("[]", ftdi.GetAttachedSensors());
    }

    @Test
    public void writeReachesSensorAndReadReturnsItsData() {
        plugIn(1, "SCH0001", SCHOOL_ID, true);
        schoolReaderWith("SCH0001");
        byte[] command = {'D', 0};
        // Write returns the byte count, here 2 for 'D',0.
        assertEquals(2, ftdi.Write(command, "SCH0001"));
        // Index 1, because the identification command reaches the sensor first, at index 0.
        assertArrayEquals(command, Sensor.at("SCH0001").receivedCommands.get(1));
        assertArrayEquals(DATA, ftdi.Read("SCH0001"));
        // The first Read drained the three data bytes from the receive queue; with nothing queued
        // the reader is expected to return a single zero byte and report
        // DEVICE_STOPPED_RESPONDING.
        assertArrayEquals(new byte[1], ftdi.Read("SCH0001"));
        assertEquals(ErrorHolder.DEVICE_STOPPED_RESPONDING, ftdi.GetError());
    }

    @Test
    public void identificationWithoutSixFieldsIsNotListed() {
        // Three fields only, so this sensor must be left out; the expected listing holds SCH0001
        // alone.
        plugIn(2, "BAD0001", "Thermometer,2.1,BAD0001", true);
        plugIn(1, "SCH0001", SCHOOL_ID, true);
        assertEquals(SCHOOL_LISTED, schoolReaderWith("SCH0001"));
    }

    @Test
    public void unknownSerialFailsEachCall() {
        ftdi.CreateSchoolReader(activity, BuildConfig.APPLICATION_ID);
        // With no sensor under "NONE", Write returns -3, Read an empty array and SetBaud sets
        // DEVICE_NULL_OR_NOT_OPEN, each with its own message.
        assertEquals(-3, ftdi.Write(new byte[]{'D', 0}, "NONE"));
        assertEquals(ErrorHolder.ERROR_WHILE_WRITING, ftdi.GetError());
        assertEquals(0, ftdi.Read("NONE").length);
        assertEquals(ErrorHolder.ERROR_WHILE_READING, ftdi.GetError());
        ftdi.SetBaud(9600, "NONE");
        assertEquals(ErrorHolder.DEVICE_NULL_OR_NOT_OPEN, ftdi.GetError());
    }

    @Test
    public void readAfterCloseIsEmptyAndDropsSensor() {
        plugIn(1, "SCH0001", SCHOOL_ID, true);
        schoolReaderWith("SCH0001");
        ftdi.Close("SCH0001");
        assertEquals(0, ftdi.Read("SCH0001").length);
        assertEquals(ErrorHolder.ERROR_WHILE_READING, ftdi.GetError());
        assertEquals("[]", ftdi.GetAttachedSensors());
    }

    @Test
    public void terminateSendsTerminateToEachSensorAndClearsList() {
        plugIn(1, "SCH0001", SCHOOL_ID, true);
        plugIn(2, "SCH0002", "Voltmeter,1.4,2023,SchoolLab,SCH0002,V", true);
        schoolReaderWith("SCH0001");
        HostExample.awaitSensors(ftdi, "SCH0002", true);
        ftdi.Terminate();
        for (String serialNumber : new String[]{"SCH0001", "SCH0002"}) {
            List<byte[]> commands = Sensor.at(serialNumber).receivedCommands;
            // The last command each sensor got must be 'T',0, the one Sensor answers with no
            // bytes.
            assertArrayEquals(new byte[]{'T', 0}, commands.get(commands.size() - 1));
        }
        assertEquals("[]", ftdi.GetAttachedSensors());
        // Terminate must also unregister the receiver for ACTION_USB_DEVICE_ATTACHED.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }
}
