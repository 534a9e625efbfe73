/*
 * Thin Activity-side facade over one Ftdi_reader. CreateSchoolReader or CreateHomeReader builds
 * the reader with the comma or tab parser and must run before any other method, because every
 * other call dereferences ftdiReader. Per-sensor calls pass a serial number that the reader
 * matches against field index 4 of each sensor's parsed identification reply, then act on the
 * matching device. A later Create call replaces the reader without terminating the old one.
 */
package com.ixvania.ftdi;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.Charset;

public class FtdiActivity extends Activity {
    private static final String TAG = "FtdiActivity:";
    private Ftdi_reader ftdiReader;

    //For school
    public void CreateSchoolReader(Activity LocAct, String mainActivity){
        Log.d(TAG, "Create new school reader. Parent package: " + mainActivity);
        ftdiReader = new Ftdi_reader(LocAct, new ForSchoolSensor(), mainActivity);
    }

    //For home
    public void CreateHomeReader(Activity LocAct, String mainActivity){
        Log.d(TAG, "Create new home reader. Parent package: " + mainActivity);
        ftdiReader = new Ftdi_reader(LocAct, new ForHomeSensor(), mainActivity);
    }

    public String GetAttachedSensors(){
        return ftdiReader.GetAttachedSensors();
    }

    //If the buffer is all zero - a device is disconnected
    public byte[] Read(String SerialNumber){
        Log.d(TAG, "READ Sensor: " + SerialNumber);
        // An unknown serial yields a null sensor.
        NauraFtdiSensor sensor = ftdiReader.GetAttachedDevice(SerialNumber);
        // With nulls ReadData returns an empty array and records error -2, so an unknown serial
        // gives a zero-length result rather than the one zero byte used for an idle device.
        if (sensor == null)
            return ftdiReader.ReadData(null, null);
        else
            return ftdiReader.ReadData(sensor.FtDevice, sensor.SerialNumber);
    }

    public void Close(String SerialNumber) {
        Log.d(TAG, "CLOSE Sensor: " + SerialNumber);
        // An unknown serial passes null, which CloseSensor ignores.
        ftdiReader.CloseSensor(ftdiReader.GetAttachedFTDevice(SerialNumber));
    }

    public void  SetBaud(int baudRate, String SerialNumber){
        Log.d(TAG, "BAUD CHANGE Sensor: " + SerialNumber);
        // An unknown serial passes null, so SetBaud records error -6 and changes nothing.
        ftdiReader.SetBaud(baudRate, ftdiReader.GetAttachedFTDevice(SerialNumber));
    }

    public int Write(byte[] Cmd, String SerialNumber) {
        // The command bytes are decoded as windows-1251 only for this log line.
        Log.d(TAG, "WRITE: " + new String(Cmd, Charset.forName("windows-1251")) + " Sensor: " + SerialNumber);
        return ftdiReader.SendCommand(Cmd, SerialNumber);
    }

    public void Terminate() {
        Log.d(TAG, "Terminate reading all sensors");
        ftdiReader.Terminate();
    }

    public String GetError() {
        // The error is the reader's last recorded message, shared across all sensors, so it may
        // come from an operation on a different sensor.
        if (ftdiReader.CheckError()) {
            return ftdiReader.getErrorMessage();
        }
        else
        {
            return "";
        }
    }
}
