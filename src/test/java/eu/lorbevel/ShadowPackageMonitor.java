package eu.lorbevel;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager lacks registerPackageMonitorCallback, which the framework's
 * ShareActionProvider reaches through PackageMonitor; in this host nothing is registered.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    /**
     * Empty, so registering does nothing and no package change is ever reported to the caller.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
