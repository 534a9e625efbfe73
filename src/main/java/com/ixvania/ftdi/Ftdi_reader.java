/*
 * Finds FTDI USB devices, obtains USB permission for them, opens each on its own thread, sends an
 * identification command and keeps the devices whose parsed reply has six fields. Devices reach
 * SensorAttached from the constructor scan, from attach intents and from a 500 ms poll for newly
 * granted permission. attachedUsbSensors holds every UsbDevice being identified or attached, and
 * removing a key from it tells an identifying thread to close its device and stop.
 * attachedNauraFtdiSensors holds identified sensors. ReaderErrors keeps one last-error state
 * shared by all devices, and Terminate stops the poll, interrupts identification and closes
 * everything.
 */
package com.ixvania.ftdi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class Ftdi_reader {
    private static final String TAG = "Ftdi_reader:";
    /**
     * Static, so each new reader overwrites the context used by every instance; ftdid2xx and
     * permissionIntent are shared the same way.
     */
    private static Context LocAct = null;
    /**
     * The identification reply is cut out between the first byte equal to this value and the first
     * byte equal to IdRespondFinishLineByte.
     */
    private static final int IdRespondStartLineByte = 0;
    private static final int IdRespondFinishLineByte = 32;
    /**
     * A parsed reply must contain exactly this many fields to be accepted.
     */
    private static final int IdRespondWordCount = 6;
    private static final byte XOnFlowControl = 0x0b;
    private static final byte XOffFlowControl = 0x0d;
    /**
     * The identification command is the letter followed by one zero byte; TerminateCommand has the
     * same layout.
     */
    private static final byte[] IDCommand = {'I', IdRespondStartLineByte};
    private static final byte[] TerminateCommand = {'T', IdRespondStartLineByte};
    private static D2xxManager ftdid2xx = null;
    /**
     * Every device is set to this rate in Connect before identification, and SetBaud can change it
     * later.
     */
    private static final int CommandModeBaudRate = 38400;
    private static final int GetConnectedLatence  = 500;
    /**
     * Identification waits this long both before and after sending the ID command.
     */
    private static final int ReadingLatence = 300;
    /**
     * Appended to the caller's package name to form the action that both the permission
     * PendingIntent and the receiver filter use.
     */
    private static final String USB_PERMISSION = ".USB_PERMISSION";
    private static PendingIntent permissionIntent = null;
    /**
     * Each SendCommand call rewrites this shared field; that method is synchronized, so concurrent
     * calls do not interleave.
     */
    private int SentBytes = 0;
    private UsbEventReceiver EventReceiver = null;
    private IntentFilter filter = null;
    private final ISensorAssignment sensorAssignment;
    private final ErrorHolder ReaderErrors;
    private ScheduledExecutorService getConnectedScheduler;
    private List<Thread> tryAttachedDeviceThreads = null;
    private List<NauraFtdiSensor> attachedNauraFtdiSensors = null;
    /**
     * A null value means the device is claimed for identification but not yet opened.
     */
    private Map<UsbDevice, FT_Device> attachedUsbSensors = null;
    /**
     * Devices that lack permission wait here; each RequestDevicePermission call asks about only
     * the device at the head.
     */
    private final Queue<UsbDevice> waitingPermissionRequestDevs = new LinkedList<>();
    private UsbManager sys_manager = null;
    private final byte[] EmptyByteArray = new byte[0];
    /**
     * A single zero byte, returned by ReadData when an open device has nothing queued.
     */
    private final byte[] ZeroByteArray = new byte[1];
    public String ActionUsbPermission = "";


    public Ftdi_reader(Context _LocAct, ISensorAssignment _sensorAssignment, String mainActivity) {
        LocAct = _LocAct;
        ActionUsbPermission = mainActivity + USB_PERMISSION;
        sensorAssignment = _sensorAssignment;
        ReaderErrors = new ErrorHolder();
        // The collections are wrapped because identification threads, the poll thread and caller
        // threads all touch them.
        attachedNauraFtdiSensors = Collections.synchronizedList(new ArrayList<NauraFtdiSensor>());
        attachedUsbSensors = Collections.synchronizedMap(new HashMap<UsbDevice, FT_Device>());
        getConnectedScheduler = Executors.newSingleThreadScheduledExecutor();
        tryAttachedDeviceThreads = Collections.synchronizedList(new ArrayList<Thread>());

        try {
            ftdid2xx = D2xxManager.getInstance(LocAct);
        } catch (D2xxManager.D2xxException ex) {
            ReaderErrors.setError(-5);
            Log.d(TAG, "Error while activate D2xxManager\n");

            // On failure the receiver, the scan and the poll are never set up, and the error stays
            // at -5.
            return;
        }

        Log.d(TAG, "D2xxManager is activated\n");

        ReaderErrors.setError(0);

        sys_manager = (UsbManager) LocAct.getSystemService(Context.USB_SERVICE);

        EventReceiver = new UsbEventReceiver(this);
        // Permission results come back as a broadcast with ActionUsbPermission, which the filter
        // built next also matches.
        permissionIntent = PendingIntent.getBroadcast(LocAct, 0, new Intent(ActionUsbPermission), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        filter = new IntentFilter(ActionUsbPermission);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerUsbEventReceiver();

        // The scan happens after the receiver is registered, and the poll then starts with zero
        // initial delay on the scheduler thread.
        UpdateAttachedSensors();
        GetConnected();
    }

    private void registerUsbEventReceiver(){
        // The RECEIVER_NOT_EXPORTED flag exists from API 33, and it keeps broadcasts from other
        // apps out of this receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            LocAct.registerReceiver(EventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            LocAct.registerReceiver(EventReceiver, filter);
        }
    }

    //periodically check for new connections
    private void GetConnected(){
        // With a fixed delay, each run starts 500 ms after the previous one ends, and runs also
        // wait for the reader's lock.
        getConnectedScheduler.scheduleWithFixedDelay(this::CheckNewPermissionForSensors, 0, GetConnectedLatence, TimeUnit.MILLISECONDS);
    }

    private void ShutdownGetConnected(){
        getConnectedScheduler.shutdown();
        try {
            // Waits up to 60 s for a graceful stop, then forces the stop and waits up to another
            // 60 s.
            if(getConnectedScheduler.awaitTermination(60, TimeUnit.SECONDS)){
                Log.d(TAG, "Success ShutdownGetConnected!");
            }
            else {
                getConnectedScheduler.shutdownNow();
                if(!getConnectedScheduler.awaitTermination(60, TimeUnit.SECONDS))
                    System.err.println("getConnectedScheduler did not terminate");
            }
        } catch (InterruptedException ie) {
            getConnectedScheduler.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Permitted devices go straight to identification. All others are queued, but this call
     * requests permission for only the first queued device.
     */
    public synchronized void UpdateAttachedSensors(){
        for (UsbDevice usbDevice : sys_manager.getDeviceList().values()) {
            if(!sys_manager.hasPermission(usbDevice)){
                waitingPermissionRequestDevs.offer(usbDevice);
            }
            else{
                SensorAttached(usbDevice);
            }
        }
        RequestDevicePermission();
    }

    /**
     * Poll body that handles devices granted permission after they were seen. SensorAttached
     * ignores a device already held as a key, so repeated runs start no duplicate identification.
     */
    public synchronized void CheckNewPermissionForSensors() {
        for (UsbDevice usbDevice : sys_manager.getDeviceList().values()) {
            if(sys_manager.hasPermission(usbDevice)){
                SensorAttached(usbDevice);
            }
        }
    }

    public String GetAttachedSensors(){
        // A HashSet of arrays compares by identity, so no two replies are merged, and iteration
        // order is not defined. JSONArray wraps each String[] as a nested array, and with no
        // sensors the result is "[]".
        Set<String[]> respondSet = new HashSet<>();

        for (NauraFtdiSensor sensor : new ArrayList<>(attachedNauraFtdiSensors)) {
            respondSet.add(sensor.IdResponse);
        }

        return new JSONArray(respondSet).toString();
    }

    public FT_Device GetAttachedFTDevice(String SerialNumber){
        NauraFtdiSensor sensor = GetAttachedDevice(SerialNumber);
        if (sensor == null)
            return null;
        else
            return sensor.FtDevice;
    }

    /**
     * Matches on field index 4 of the parsed reply rather than the USB serial and returns the
     * first match. It iterates a copy so that concurrent adds and removes cannot break the loop.
     */
    public NauraFtdiSensor GetAttachedDevice(String SerialNumber){
        for (NauraFtdiSensor sensor : new ArrayList<>(attachedNauraFtdiSensors)) {
            if(sensor.IdResponse[4].equals(SerialNumber)){
                Log.d(TAG, "Found attach sensor: " + SerialNumber
                        + " FT_device == null: " +  (sensor.FtDevice == null));
                return sensor;
            }
        }

        return null;
    }

    /**
     * Fallback used when a detach event cannot name the device; it drops every sensor whose
     * FT_Device has closed.
     */
    private synchronized void CheckConnectedAllAttachedSensors(){
        Log.d(TAG, "Check connected all attached sensors");
        // length of list is changed while cycle is running
        List<Integer> disconnectedIndices = new ArrayList<>();
        for (int sensor = 0; sensor < attachedNauraFtdiSensors.size(); sensor++) {
            if(RemoveDisconnectedDevice(attachedNauraFtdiSensors.get(sensor))) {
                disconnectedIndices.add(sensor);
            }
        }
        // remove from the end so the remaining indices stay valid
        Collections.reverse(disconnectedIndices);
        // For example, with indices [1, 3] the reversed order removes 3 and then 1, so removing 1
        // does not move the sensor at 3 to 2.
        for (int sensor : disconnectedIndices) {
            String SerialNumber = attachedNauraFtdiSensors.get(sensor).SerialNumber;
            attachedUsbSensors.remove(attachedNauraFtdiSensors.get(sensor).UsbDevice);
            attachedNauraFtdiSensors.remove(sensor);
            Log.d(TAG, "Remove attach sensor: " + SerialNumber);
        }
    }

    /**
     * A permitted device goes straight to identification; otherwise it joins the queue and one
     * permission request is issued.
     */
    public void ReceiveAttachedEvent(Intent intent){
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(sys_manager.hasPermission(usbDevice)){
            SensorAttached(usbDevice);
        }
        else{
            waitingPermissionRequestDevs.offer(usbDevice);
            RequestDevicePermission();
        }
    }

    public void ReceiveDetachedEvent(Intent intent){
        SensorDetached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
    }

    private void RequestDevicePermission(){
        // Only the head is requested; any others stay queued until the next scan or attach event.
        UsbDevice device = waitingPermissionRequestDevs.poll();
        if(device != null)
            sys_manager.requestPermission(device, permissionIntent);
    }

    private boolean CheckFtdiConnection() {
        // Rebuilds the D2xx device info list. Any count above zero returns true, and the listed
        // serial numbers are only logged.
        int tDeviceCount = ftdid2xx.createDeviceInfoList(LocAct);

        if (tDeviceCount == 0) // no devices are connected
        {
            synchronized (this)
            {
                ReaderErrors.setError(-4);
            }
            Log.d(TAG, "CheckFtdiConnection():No device\n");
            return false;
        } else // devices are connected
        {
            synchronized (this)
            {
                ReaderErrors.setError(0);
            }
            Log.d(TAG, "CheckFtdiConnection():Device Found! Count: " + tDeviceCount);
            for (int i = 0; i < tDeviceCount; i++)
                Log.d(TAG,"CheckFtdiConnection(). SerialNumber: "+ ftdid2xx.getDeviceInfoListDetail(i).serialNumber);
        }
        return true;
    }

    private void SensorAttached(UsbDevice usbDevice) {
        if (usbDevice == null) {
            Log.d(TAG, "Attached device not identified as USB device");
            return;
        }

        // The key check, together with the put below it, claims the device before the thread
        // starts. The poll therefore never starts a second identification of the same UsbDevice.
        if(attachedUsbSensors.containsKey(usbDevice))
            return;

        Log.d(TAG, "Found new attached: " + usbDevice.getSerialNumber());

        attachedUsbSensors.put(usbDevice, null);

        Thread getSensorsIdentityThread = new Thread(() -> {
            String SerialNumber;
            try {
                // Reading the serial can throw; the claim is then released so a later scan can
                // retry.
                SerialNumber = usbDevice.getSerialNumber();
            }
            catch (Exception e){
                Log.d(TAG, "Attached device get serialNumber exception: " + e.getMessage());
                attachedUsbSensors.remove(usbDevice);
                return;
            }

            // A serial that is already attached is not opened a second time; a later scan tries
            // again once the old device is detached.
            if(SensorAlreadyAttached(SerialNumber)) {
                attachedUsbSensors.remove(usbDevice);
                Log.d(TAG, "Already attach sensor: " + SerialNumber);
                return;
            }

            Log.d(TAG, "Try connect attach sensor: " + SerialNumber);
            FT_Device ftDev = Connect(usbDevice);
            // Recording the opened device lets Terminate close it even while identification is
            // still running.
            attachedUsbSensors.put(usbDevice, ftDev);
            // Connect returns null exactly when it fails to open the device.
            if (ftDev == null){
                attachedUsbSensors.remove(usbDevice);
                return;
            }

            // Each wait closes the device and aborts if the thread is interrupted or if the key
            // has been removed by detach handling or Terminate.
            if(!AwaitReadingLatenceForIdRespond(usbDevice, ftDev))
                return;

            // SendCommand purges both buffers first, so the reply read below holds only data that
            // arrives after the command.
            SendCommand(IDCommand, ftDev, SerialNumber);
            if(!AwaitReadingLatenceForIdRespond(usbDevice, ftDev))
                return;

            String IdRespond;
            try {
                // An idle device gives the single zero byte: the start is at 0, no finish is
                // found, copyOfRange(1, 1) yields "", and that splits into one field, so the reply
                // is rejected.
                IdRespond = IdRespondToString(ReadData(ftDev, SerialNumber));
            }
            catch (Exception e){
                Log.d(TAG, "IdRespond exception: " + e.getMessage());
                attachedUsbSensors.remove(usbDevice);
                CloseSensor(ftDev);
                return;
            }
            Log.d(TAG, "Id respond: " + IdRespond);

            String[] respond = sensorAssignment.IDRespondParse(IdRespond);
            // The key is checked again because Terminate clears the map while this thread may
            // still be running.
            if (respond.length == IdRespondWordCount && attachedUsbSensors.containsKey(usbDevice))
                AddAttachedDevice(new NauraFtdiSensor(respond[0], SerialNumber, respond, ftDev, usbDevice));
            else{
                attachedUsbSensors.remove(usbDevice);
                CloseSensor(ftDev);
                Log.d(TAG, "Invalid idRespond or sensor reader terminated");
            }

            // Only a successful or rejected identification reaches this line. Threads that returned
            // early are dropped before the next one is added.
            tryAttachedDeviceThreads.remove(Thread.currentThread());
        });

        // Finished threads are pruned here, so the list does not grow with threads that returned
        // early.
        tryAttachedDeviceThreads.removeIf(thread -> thread.getState() == Thread.State.TERMINATED);
        tryAttachedDeviceThreads.add(getSensorsIdentityThread);
        getSensorsIdentityThread.start();
    }

    /**
     * Returns false after closing ftDev; only the interrupt path removes the key itself, because
     * the other path finds it already gone.
     */
    private boolean AwaitReadingLatenceForIdRespond(UsbDevice usbDevice, FT_Device ftDev){
        try {
            Thread.sleep(ReadingLatence);
        }catch (InterruptedException interrupt) {
            Log.d(TAG, "Interrupting ReadingLatence");
            attachedUsbSensors.remove(usbDevice);
            CloseSensor(ftDev);
            return false;
        }

        if (!attachedUsbSensors.containsKey(usbDevice)){
            CloseSensor(ftDev);
            Log.d(TAG, "UsbDevice reading interrupt after send IDCommand");
            return false;
        }
        return true;
    }

    private void SensorDetached(UsbDevice usbDevice) {

        // With no device, or with a serial that cannot be read, it falls back to scanning every
        // sensor for a closed FT_Device.
        if (usbDevice == null) {
            Log.d(TAG, "Detached device not identified as USB device");
            CheckConnectedAllAttachedSensors();
            return;
        }

        try {
            // Matches the USB serial stored in each sensor, not the reply field used by
            // GetAttachedDevice.
            RemoveAttachedDevice(usbDevice.getSerialNumber());
        }
        catch (Exception e){
            Log.d(TAG, "Detached device get serialNumber exception: " + e.getMessage());
            CheckConnectedAllAttachedSensors();
        }
    }

    /**
     * The check is repeated under the lock because two UsbDevices with the same serial can both
     * pass the unsynchronized check during identification.
     */
    public synchronized void AddAttachedDevice(NauraFtdiSensor ftdiSensor){
        if(!SensorAlreadyAttached(ftdiSensor.SerialNumber)) {
            Log.d(TAG, "Add attach sensor: " + ftdiSensor.SerialNumber);
            attachedNauraFtdiSensors.add(ftdiSensor);
        }
        else
            Log.d(TAG, "Already attach sensor: " + ftdiSensor.SerialNumber);
    }

    /**
     * Removes the first sensor with this USB serial along with its map entry. It does not close
     * the FT_Device, so callers that need that call CloseSensor, as SendCommand and ReadData do.
     */
    public synchronized void RemoveAttachedDevice(String SerialNumber){
        int indexSensor = -1;
        for (int sensor = 0; sensor < attachedNauraFtdiSensors.size(); sensor++) {
            if(attachedNauraFtdiSensors.get(sensor).SerialNumber.equals(SerialNumber)) {
                indexSensor = sensor;
                break;
            }
        }
        if (indexSensor > -1)
        {
            attachedUsbSensors.remove(attachedNauraFtdiSensors.get(indexSensor).UsbDevice);
            attachedNauraFtdiSensors.remove(indexSensor);
            Log.d(TAG, "Remove attach sensor: " + SerialNumber);
        }
    }

    /**
     * Only a non-null device that reports closed counts as disconnected; it is closed again here,
     * which CloseSensor ignores once the device is closed.
     */
    public synchronized boolean RemoveDisconnectedDevice(NauraFtdiSensor ftdiSensor){
        if (ftdiSensor.FtDevice != null && !ftdiSensor.FtDevice.isOpen()) {
            Log.d(TAG, "Device is closed by unplug or timeout\n");

            CloseSensor(ftdiSensor.FtDevice);
            return true;
        }
        return false;
    }

    /**
     * Not synchronized; it reads a snapshot copy of the list.
     */
    public boolean SensorAlreadyAttached(String ReceivedSerialNumber){
        for (NauraFtdiSensor alreadyAttached: new ArrayList<>(attachedNauraFtdiSensors)) {
            if (alreadyAttached.SerialNumber.equals(ReceivedSerialNumber))
                return true;
        }
        return false;
    }

    public synchronized FT_Device Connect(UsbDevice usbDevice) {
        if (!CheckFtdiConnection()) {
            ReaderErrors.setError(-1);
            return null;
        }

        Log.d(TAG, "connect(): Device TO BE open: " + usbDevice.getSerialNumber());

        // Errors -4 and then -1 are set in turn when no FTDI device is listed, so -1 is the one
        // that remains.
        FT_Device ftDev = ftdid2xx.openByUsbDevice(LocAct, usbDevice);
        if (ftDev == null) {
            ReaderErrors.setError(-1);
            Log.d(TAG, "connect(): Fail device open: " + usbDevice.getSerialNumber());
            return null;
        }

        ReaderErrors.setError(0);
        Log.d(TAG, "connect(): Device open: " + usbDevice.getSerialNumber());

        ftDev.clrDtr();
        ftDev.setRts();
        // clear all bit data,  BitBang Mode 0x00
        ftDev.setBitMode((byte) 0, (byte) 0);
        ftDev.setBaudRate(CommandModeBaudRate);
        // set data characteristic
        ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1,
                D2xxManager.FT_PARITY_NONE);
        // set flow control
        ftDev.setFlowControl((short) 0, XOnFlowControl, XOffFlowControl);

        return ftDev;
    }

    public synchronized void SetBaud(int baud, FT_Device ftDev) {

        // A null or closed device records -6 and leaves the baud rate unchanged.
        if (ftDev == null || !ftDev.isOpen()) {
            ReaderErrors.setError(-6);

            Log.d(TAG, "setBaud(): Device is null or NOT OPEN");

            return;
        }

        Log.d(TAG, "setBaud(): " + baud);

        ftDev.setBaudRate(baud);
    }

    /**
     * Finds the sensor by reply field index 4, then passes its USB serial on, so a failed write
     * removes the right entry.
     */
    public synchronized int SendCommand(byte[] writeBuffer, String SerialNumber){
        NauraFtdiSensor sensor = GetAttachedDevice(SerialNumber);
        if (sensor == null)
            return SendCommand(writeBuffer, null, null);
        else
            return SendCommand(writeBuffer, sensor.FtDevice, sensor.SerialNumber);
    }

    public synchronized int SendCommand(byte[] writeBuffer, FT_Device ftDev, String SerialNumber) {
        if (ftDev != null && ftDev.isOpen()) {

            // The latency timer is set to 16 ms, and both buffers are purged so stale bytes cannot
            // mix with the reply to this command.
            ftDev.setLatencyTimer((byte) 16);
            ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));

            // This is a blocking write. A result of zero or less marks the device as failed, so it
            // is closed and dropped from the attached list.
            SentBytes = ftDev.write(writeBuffer, writeBuffer.length, true);
            if (SentBytes <= 0) {
                ReaderErrors.setError(-3);
                CloseSensor(ftDev);
                RemoveAttachedDevice(SerialNumber);
            }
            else
                ReaderErrors.setError(0);

            Log.d(TAG, "SendCommand(): " + ReaderErrors.GetErrorMessage());
        } else {
            Log.d(TAG, "SendCommand(): FTDevice == null or FTDevice is NOT OPEN\n");

            ReaderErrors.setError(-3);
            // Returns -3, the same value as the write error code.
            SentBytes = -3;
        }

        return SentBytes;
    }

    public void Terminate() {
        // The poll stops first so no new identification begins while devices are being closed.
        ShutdownGetConnected();

        for(Thread t: new ArrayList<>(tryAttachedDeviceThreads)) {
            // Interrupting makes a sleeping identification thread close its own device and exit.
            t.interrupt();
        }

        for (NauraFtdiSensor sensor : new ArrayList<>(attachedNauraFtdiSensors)) {
            // Identified sensors receive the terminate command before their device is closed.
            SendCommand(TerminateCommand, sensor.FtDevice, sensor.SerialNumber);
            CloseSensor(sensor.FtDevice);
        }

        // This also covers devices still being identified; null values for unopened claims are
        // ignored by CloseSensor.
        for (FT_Device ftDev : new ArrayList<>(attachedUsbSensors.values())) {
            CloseSensor(ftDev);
        }

        attachedNauraFtdiSensors.clear();
        // Clearing the map makes any identification thread still running abort at its next key
        // check.
        attachedUsbSensors.clear();
        // The receiver registered at construction stops passing USB events to this reader.
        if (EventReceiver != null) {
            LocAct.unregisterReceiver(EventReceiver);
            EventReceiver = null;
        }
        Log.d(TAG, "Terminated reading sensors. Attached devices clear");

    }

    /**
     * Extract the response to the identification command.
     * @param IdRespond Raw data response to identification command
     * @return part of the IdRespond response after removing the service information
     */
    private String IdRespondToString(byte[] IdRespond) {

        if (IdRespond == null || IdRespond.length == 0) {
            ReaderErrors.setError(-2);
            return "";
        }

        int startIndex = -1;
        int finishIndex = -1;

        // When no start byte is found, startIndex stays -1 and the copy begins at 0.
        for (int i = 0; i < IdRespond.length; i++) {
            if (IdRespond[i] == IdRespondStartLineByte) {
                startIndex = i;
                break;
            }
        }

        // The finish byte is searched from the start of the array, not after startIndex.
        for (int i = 0; i < IdRespond.length; i++) {
            if (IdRespond[i] == IdRespondFinishLineByte) {
                finishIndex = i;
                break;
            }
        }

        Log.d(TAG,"IdRespondToString(): startIndex" + startIndex + " finishIndex: " + finishIndex);

        //finishIndex can be -1 if the last 32 value bytes are not received
        if (finishIndex < 0) finishIndex = IdRespond.length;

        // For example, with bytes [5, 0, 65, 66, 32, 9] the start is 1 and the finish is 4, so
        // bytes 2..3 are kept. If a finish byte comes before the first start byte, as in [32, 0],
        // copyOfRange(1, 0) throws IllegalArgumentException, and SensorAttached catches it.
        byte[] responseIdStr = Arrays.copyOfRange(IdRespond, startIndex + 1, finishIndex);

        return new String(responseIdStr, Charset.forName("windows-1251"));
    }

    /**
     * Callers can tell the cases apart: an empty array means no usable device (error -2), one zero
     * byte means an open device with nothing queued (error -7), and longer arrays hold all queued
     * bytes.
     */
    public synchronized byte[] ReadData(FT_Device ftDev, String SerialNumber) {

        if (ftDev == null) {
            Log.d(TAG, "ReadData: Device completely closed by application\n");

            ReaderErrors.setError(-2);
            return EmptyByteArray;
        }

        if (!ftDev.isOpen()) {
            Log.d(TAG, "ReadData: Device is closed by unplug or timeout\n");

            CloseSensor(ftDev);
            // A device found closed is also dropped from the attached list, matched by USB serial.
            RemoveAttachedDevice(SerialNumber);

            ReaderErrors.setError(-2);
            return EmptyByteArray;
        }

        var RetSize = ftDev.getQueueStatus();
        Log.d(TAG, "ReadData: Received Bytes =  " + RetSize + "\n");

        if (RetSize < 0) {
            ReaderErrors.setError(-2);
            return EmptyByteArray;
        }

        // This success code is overwritten with -7 below when nothing is queued.
        ReaderErrors.setError(0);

        if (RetSize > 0) {
            byte[] data = new byte[RetSize];
            // Reads exactly the number of bytes reported as queued; the count returned by read is
            // not checked.
            ftDev.read(data, RetSize);
            return data;
        }

        Log.d(TAG, "ReadData: RetSize == 0 \n");

        ReaderErrors.setError(-7);

        return ZeroByteArray;
    }

    public void CloseSensor(FT_Device ftDev) {
        synchronized (this) {
            // Null and already closed devices are skipped, so repeated closes, as in Terminate, do
            // nothing.
            if (ftDev != null && ftDev.isOpen()) {
                Log.d(TAG, "CloseSensor");
                // RTS is cleared before closing, undoing the setRts done in Connect.
                ftDev.clrRts();
                ftDev.close();
            }
        }
    }

    public String getErrorMessage(){
        return ReaderErrors.GetErrorMessage();
    }

    public boolean CheckError(){
        // True whenever the last recorded message is anything other than NoError, whichever device
        // set it.
        return !ReaderErrors.GetErrorMessage().equals(ErrorHolder.NO_ERROR);
    }

}
