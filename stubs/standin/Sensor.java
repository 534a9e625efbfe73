/*
 * Stand-in for a sensor at the far end of an FTDI cable: a device, so it is not rebuilt here.
 * Plugged in for a USB serial number with its identification line and the bytes it sends as data,
 * it answers 'I',0 with a zero byte, its identification line and a space, 'T',0 with nothing, and
 * any other command with its data. It keeps the commands it received, in order.
 */
package standin;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Sensor {
    private static final Map<String, Sensor> pluggedIn = new ConcurrentHashMap<>();
    private static final byte[] IDCommand = {'I', 0};
    private static final byte[] TerminateCommand = {'T', 0};

    public final List<byte[]> receivedCommands = new CopyOnWriteArrayList<>();
    private final String idLine;
    private final byte[] data;

    private Sensor(String idLine, byte[] data) {
        this.idLine = idLine;
        this.data = data;
    }

    public static Sensor plugIn(String serialNumber, String idLine, byte[] data) {
        Sensor sensor = new Sensor(idLine, data);
        pluggedIn.put(serialNumber, sensor);
        return sensor;
    }

    /** The sensor plugged in for this serial number, or null. */
    public static Sensor at(String serialNumber) {
        return pluggedIn.get(serialNumber);
    }

    public byte[] answer(byte[] command) {
        receivedCommands.add(command);
        if (Arrays.equals(command, IDCommand))
            return ("\0" + idLine + " ").getBytes(Charset.forName("windows-1251"));
        if (Arrays.equals(command, TerminateCommand))
            return new byte[0];
        return data;
    }
}
