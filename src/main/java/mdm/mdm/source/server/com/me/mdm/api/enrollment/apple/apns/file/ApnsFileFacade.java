package mdm.mdm.source.server.com.me.mdm.api.enrollment.apple.apns.file;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

/**
 * The APNs certificate files a user may hand to the server.
 */
public class ApnsFileFacade {

    /**
     * Whether the login may upload an APNs certificate with its own private key (the PEM files): only where the
     * AllowToImportAPNsCert feature is on (the feature APNSService takes an uploaded key under), and only an
     * administrator.
     */
    public boolean isAllowedUploadApnsPemFile(Long loginId) {
        return MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowToImportAPNsCert")
                && loginId != null && DMUserHandler.isUserInAdminRole(loginId);
    }
}
