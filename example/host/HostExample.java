/*
 * Does the game's part for both plug-ins, with Robolectric standing in for Android, and plays
 * Android and the user around it: it plugs in stand-in sensors, sends the USB broadcasts, installs
 * a recognition service and delivers the recognizer's callbacks. It prints each call and what came
 * back, and asserts nothing. Run it with: mvn -B test -Dtest=HostExample
 */
package host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.FenriRex.IxvaniaPupil.BuildConfig;
import com.ixvania.ftdi.FtdiActivity;

import net.renvavo.speech_recognizer.RecognizerCallbackReceiver;
import net.renvavo.speech_recognizer.SpeechRecognizerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.Arrays;

import standin.Sensor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies Android's framework classes, so the activity, UsbManager and
 * SpeechRecognizer run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can hand out system
        // services and register receivers.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        usbSensors(activity);
        speech(activity);
    }

    /**
     * Two sensors are plugged in before the school reader is created, one without permission, so
     * the reader must find them when it starts. A third comes later through
     * ACTION_USB_DEVICE_ATTACHED. Close, Terminate and a home reader follow.
     */
    private void usbSensors(Activity activity) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        ShadowUsbManager usb = shadowOf(usbManager);
        // Sensor answers any command other than 'I',0 and 'T',0 with these bytes, so they are what
        // Read returns.
        byte[] data = {0x10, 0x20, 0x30};
        UsbDevice first = plugIn(usb, 1, "SCH0001", "Thermometer,2.1,2024,SchoolLab,SCH0001,C", data, true);
        // Plugged in without permission: the listing is expected to leave SCH0002 out until the
        // grant below.
        UsbDevice second = plugIn(usb, 2, "SCH0002", "Voltmeter,1.4,2023,SchoolLab,SCH0002,V", data, false);
        FtdiActivity ftdi = new FtdiActivity();

        System.out.println("> CreateSchoolReader(activity, " + BuildConfig.APPLICATION_ID + ")");
        ftdi.CreateSchoolReader(activity, BuildConfig.APPLICATION_ID);
        // awaitSensors returns as soon as SCH0001 is listed, or the last listing after fifty
        // polls.
        System.out.println("  GetAttachedSensors() = " + awaitSensors(ftdi, "SCH0001", true));
        System.out.println("  GetError() = \"" + ftdi.GetError() + "\"");
        System.out.println("  the user grants permission for SCH0002");
        usbManager.grantPermission(second);
        System.out.println("  GetAttachedSensors() = " + awaitSensors(ftdi, "SCH0002", true));

        // Sensor answers 'D',0 with its data bytes. FT_Device queues them, and Write returns the
        // count handed over, 2.
        byte[] command = {'D', 0};
        System.out.println("> Write(" + Arrays.toString(command) + ", SCH0001) = " + ftdi.Write(command, "SCH0001"));
        // The commands print in order, with this write after the identification command.
        System.out.println("  the sensor received " + toStrings(Sensor.at("SCH0001").receivedCommands));
        System.out.println("> Read(SCH0001) = " + Arrays.toString(ftdi.Read("SCH0001")));
        // The first Read took all three queued bytes. This one finds the queue empty, and the
        // reader is expected to return one zero byte and set DEVICE_STOPPED_RESPONDING.
        System.out.println("> Read(SCH0001) = " + Arrays.toString(ftdi.Read("SCH0001")) + ", GetError() = \"" + ftdi.GetError() + "\"");
        System.out.println("> SetBaud(9600, SCH0001)");
        // FT_Device accepts the baud rate and returns true without changing anything.
        ftdi.SetBaud(9600, "SCH0001");

        // Plugged in after the reader exists, so the reader can learn of it only from the
        // broadcast below.
        UsbDevice third = plugIn(usb, 3, "SCH0003", "Barometer,3.0,2025,SchoolLab,SCH0003,hPa", data, true);
        System.out.println("  SCH0003 is plugged in: ACTION_USB_DEVICE_ATTACHED");
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, third);
        System.out.println("  GetAttachedSensors() = " + awaitSensors(ftdi, "SCH0003", true));
        System.out.println("  SCH0003 is unplugged: ACTION_USB_DEVICE_DETACHED");
        // The device leaves UsbManager's list before the DETACHED broadcast. FT_Device.isOpen
        // checks that list, so the opened cable reports closed.
        usb.removeUsbDevice(third);
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_DETACHED, third);
        System.out.println("  GetAttachedSensors() = " + ftdi.GetAttachedSensors());

        System.out.println("> Close(SCH0002)");
        ftdi.Close("SCH0002");
        // After Close, Read is expected to return an empty array with ERROR_WHILE_READING.
        System.out.println("> Read(SCH0002) = " + Arrays.toString(ftdi.Read("SCH0002")) + ", GetError() = \"" + ftdi.GetError() + "\"");

        System.out.println("> Terminate()");
        ftdi.Terminate();
        // The last command printed should be 'T',0, which Sensor answers with nothing.
        System.out.println("  SCH0001 received " + toStrings(Sensor.at("SCH0001").receivedCommands));
        System.out.println("  GetAttachedSensors() = " + ftdi.GetAttachedSensors());
        // D2xxManager lists every vendor 0x0403 device that UsbManager lists. Removing these two
        // leaves HOM0001 as the only device the home reader finds.
        usb.removeUsbDevice(first);
        usb.removeUsbDevice(second);

        // Tab-separated, the form CreateHomeReader is expected to split into six fields.
        plugIn(usb, 4, "HOM0001", "Hygrometer\t1.0\t2024\tHome\tHOM0001\t%", data, true);
        System.out.println("> CreateHomeReader(activity, " + BuildConfig.APPLICATION_ID + ")");
        ftdi.CreateHomeReader(activity, BuildConfig.APPLICATION_ID);
        System.out.println("  GetAttachedSensors() = " + awaitSensors(ftdi, "HOM0001", true));
        System.out.println("> Terminate()");
        ftdi.Terminate();
    }

    private void speech(Activity activity) throws Exception {
        // The service must be installed before the bridge is built; without one the constructor
        // throws NotSupportedRecognizerException.
        installRecognizer(activity, "en-US", "de-DE", "fr-FR");
        RecognizerCallbackReceiver game = new RecognizerCallbackReceiver() {
            public void onGetSupportLanguages(String languages) {
                System.out.println("  onGetSupportLanguages(" + languages + ")");
            }

            public void onResult(String result) {
                System.out.println("  onResult(" + result + ")");
            }

            public void onError(String error) {
                System.out.println("  onError(" + error + ")");
            }
        };

        System.out.println("> new SpeechRecognizerBridge(activity, receiver, en-US)");
        SpeechRecognizerBridge bridge = new SpeechRecognizerBridge(activity, game, "en-US");
        // Runs the queued language-details broadcast, so onGetSupportLanguages prints before the
        // next line.
        idle();
        System.out.println("> getAllSupportedLanguages() = " + bridge.getAllSupportedLanguages());

        System.out.println("> start()");
        bridge.start();
        idle();
        // The recognizer that start() created; callbacks triggered on it reach the bridge's
        // listener.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Partial results are reported as well; each is appended to the final results so far, so
        // "how are" prints as "hello world how are".
        recognizer.triggerOnPartialResults(results("hello"));
        recognizer.triggerOnResults(results("hello world"));
        // True when a final result made the bridge post a new startListening.
        System.out.println("  listening again: " + listening());
        recognizer.triggerOnPartialResults(results("how"));
        recognizer.triggerOnPartialResults(results("how are"));
        recognizer.triggerOnResults(results("how are you"));
        System.out.println("  listening again: " + listening());

        System.out.println("> pause()");
        bridge.pause();
        // Dropped while paused: no onResult and no restart.
        recognizer.triggerOnResults(results("not for the game"));
        System.out.println("  a result while paused is dropped; listening again: " + listening());
        System.out.println("> resume()");
        bridge.resume();
        System.out.println("  listening again: " + listening());
        recognizer.triggerOnResults(results("back again"));

        // ERROR_NETWORK is reported as networkError, with no restart; ERROR_NO_MATCH on the next
        // line does restart listening.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        System.out.println("  after ERROR_NO_MATCH, listening again: " + listening());

        System.out.println("> stop()");
        bridge.stop();
        // After stop, ERROR_CLIENT is expected to print as onError(noError).
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);

        System.out.println("> new SpeechRecognizerBridge(activity, receiver, ja-JP)");
        // ja-JP is not among the installed languages, so onGetSupportLanguages should be followed
        // by onError(unsupportedLanguage).
        new SpeechRecognizerBridge(activity, game, "ja-JP");
        idle();
    }

    /** Plugs in a stand-in sensor on an FTDI cable, as Android lists it, with or without USB permission. */
    public static UsbDevice plugIn(ShadowUsbManager usb, int address, String serialNumber, String idLine, byte[] data, boolean permitted) {
        // The sensor is registered under its serial before the device exists, so FT_Device.write
        // finds it through Sensor.at.
        Sensor.plugIn(serialNumber, idLine, data);
        // Vendor id 0x0403 is the one D2xxManager lists. The address makes the device name, so
        // each address gives a separate device. The serial is set in the builder and returned by
        // getSerial too.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + address, 0x0403, 0x6001, 0, 0, 0,
                "FTDI", "FT232R USB UART", "6.00", new UsbConfiguration[0], serialNumber,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            public String getSerial(String packageName) {
                return serialNumber;
            }
        });
        // permitted decides whether the manager reports permission for this device; the device is
        // listed either way.
        usb.addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public static void broadcast(Context context, String action, UsbDevice device) {
        // Broadcast delivery is queued on the main looper; the idle() after it runs the receivers,
        // so they have handled the intent when this returns.
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** Polls GetAttachedSensors until the serial is listed, or is not, for at most five seconds. */
    public static String awaitSensors(FtdiActivity ftdi, String serialNumber, boolean listed) {
        String sensors = ftdi.GetAttachedSensors();
        // Fifty polls 100 ms apart make the five seconds. With listed false it waits for the
        // serial to vanish, and on timeout it returns the last listing unchecked.
        for (int i = 0; i < 50 && sensors.contains(serialNumber) != listed; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause; the interrupt ends the
                // wait.
                throw new RuntimeException(e);
            }
            sensors = ftdi.GetAttachedSensors();
        }
        return sensors;
    }

    private static String toStrings(Iterable<byte[]> commands) {
        // Commands are joined with no separator, e.g. {'I',0} then {'D',0} give "[73, 0][68, 0]".
        StringBuilder out = new StringBuilder();
        for (byte[] command : commands)
            out.append(Arrays.toString(command));
        return out.toString();
    }

    /**
     * Installs a recognition service in the app's own package, with a receiver that answers the
     * language-details broadcast as a recognizer app would.
     */
    public static void installRecognizer(Activity activity, String... languages) throws Exception {
        ComponentName service = new ComponentName(activity.getPackageName(), "RecognizerService");
        // A service in the app's own package, with a filter for
        // RecognitionService.SERVICE_INTERFACE, is what lets SpeechRecognizer find a recognizer to
        // use.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the result bundle if the broadcast carried none,
                // so the languages always reach the sender. Each answer gets a fresh list.
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList(languages)));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
    }

    public static Bundle results(String text) {
        Bundle bundle = new Bundle();
        // One recognition candidate under RESULTS_RECOGNITION, the key SpeechRecognizer results
        // use.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    /** startListening posts to the main looper, so a looper with work means listening restarted. */
    public static boolean listening() {
        // Read before idling: pending work means a restart was posted. The idle afterwards clears
        // it, so the next check starts fresh.
        boolean started = !shadowOf(Looper.getMainLooper()).isIdle();
        idle();
        return started;
    }

    public static void idle() {
        // Runs every task now due on the main looper, including posted work and queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
