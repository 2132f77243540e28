package device;

import android.content.Context;

import app.device.DeviceEnvCheck;

/**
 * One flag for the activation body: the app runs rooted or inside a virtual environment.
 */
public abstract class EnvironmentCheck {

    public static boolean check(Context context) {
        return DeviceEnvCheck.isRooted(context) || DeviceEnvCheck.isVirtualApp(context);
    }
}
