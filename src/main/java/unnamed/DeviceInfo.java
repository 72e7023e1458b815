/*
 * Gives the device's model name as Build.MODEL reports it.
 */
package unnamed;

import android.os.Build;

public class DeviceInfo {

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
