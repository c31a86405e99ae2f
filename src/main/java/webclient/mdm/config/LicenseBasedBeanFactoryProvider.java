/*
 * Maps a profile config ID to the fully qualified name of its handler class.
 */
package webclient.mdm.config;

import com.adventnet.sym.webclient.mdm.config.BeanClassFactoryProvider;

public class LicenseBasedBeanFactoryProvider extends BeanClassFactoryProvider {
    public static String getPayloadHandler(Integer configId) {
        String payload;
        // Switching on an Integer unboxes it, so a null configId throws NullPointerException
        // before any case runs.
        switch (configId) {
            case 183: {
                payload = "com.me.mdm.server.profiles.config.IOSAppLockHomeScreenConfigHandler";
                break;
            }
            case 557: {
                payload = "com.me.mdm.server.profiles.config.AndroidKioskHomeScreenConfigHandler";
                break;
            }
            // Any ID other than 183 or 557 gives null, so callers must handle the case where no
            // handler exists.
            default: {
                payload = null;
                break;
            }
        }

        return payload;
    }
}
