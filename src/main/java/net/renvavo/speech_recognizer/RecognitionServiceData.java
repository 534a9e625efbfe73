/*
 * Package and class name of a recognition service. getName joins them with a slash, the form
 * ComponentName.unflattenFromString parses.
 */
package net.renvavo.speech_recognizer;

public class RecognitionServiceData {
    public RecognitionServiceData(String packageName, String serviceName) {
        this.PackageName = packageName;
        this.ServiceName = serviceName;
    }

    public String PackageName;
    public String ServiceName;

    public String getName()
    {
        return PackageName + "/" + ServiceName;
    }
}
