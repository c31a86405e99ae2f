package com.me.mdm.onpremise.api.certificates.integration.certificateauthority.digicert.v1;

import com.adventnet.sym.server.mdm.message.MDMMessageConstant;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client files the server needs to request certificates from the DigiCert certificate authority. They go to
 * lib/digicert under the server home and are loaded at the next start, so a completed download is recorded
 * (SyMParameter DIGICERT_DEPENDENCIES_DOWNLOADED) and the restart-required message is shown. The files come from
 * the CA vendor, an outside party this server cannot reach: that download refuses, and nothing is recorded.
 */
public class DigicertDependencyDownloadHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public static boolean downloadDependencies() throws Exception {
        File folder = new File(System.getProperty("server.home", "."), "lib" + File.separator + "digicert");
        if (!downloadVendorFiles(folder)) {
            return false;
        }
        SyMUtil.updateSyMParameter("DIGICERT_DEPENDENCIES_DOWNLOADED", "true");
        MessageProvider.getInstance().unhideMessage(MDMMessageConstant.MDM_DIGICERT_RESTART_REQUIRED_NEW);
        return true;
    }

    /** The CA vendor's download service is outside this server: refused. */
    private static boolean downloadVendorFiles(File folder) {
        LOGGER.log(Level.WARNING, "The CA vendor's client files cannot be downloaded from this server; nothing placed in {0}", folder);
        return false;
    }
}
