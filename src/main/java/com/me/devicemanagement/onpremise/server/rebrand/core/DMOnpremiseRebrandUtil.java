package com.me.devicemanagement.onpremise.server.rebrand.core;

import com.adventnet.iam.security.UploadedFileItem;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandConstants;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The web console's rebranding on the on-premise server: the logo, kept as rebranded-logo.gif in each
 * theme's images folder of the web application (server home/webapps/DesktopCentral/images/&lt;theme&gt;, where
 * CustomerInfoUtil.getRebrandLogoPathForWebConsole() points the console while IS_REBRANDED is true), the
 * home URL the logo links to (server parameter HOME_URL) and the copyright text (COPYRIGHT_TEXT).
 */
public class DMOnpremiseRebrandUtil extends RebrandUtil {

    protected Logger logger = Logger.getLogger("RebrandLogger");

    /** The images folder of the theme at that index of RebrandConstants.THEMES. */
    protected String getThemeImagesDir(int themeIndex) {
        return SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator
                + "images" + File.separator + RebrandConstants.THEMES[themeIndex];
    }

    /** Saves the uploaded logo as the rebranded logo of the theme at that index; whether it was saved. */
    public boolean saveImageForEveryTheme(UploadedFileItem logo, int themeIndex) {
        return saveRebrandImage(logo, getThemeImagesDir(themeIndex), "rebranded-logo.gif");
    }

    /** Marks the console as rebranded once the logo is saved (IS_REBRANDED true); whether it is marked. */
    public boolean updateRebrandProperties(UploadedFileItem logo) {
        try {
            SyMUtil.updateSyMParameter("IS_REBRANDED", "true");
            logger.log(Level.INFO, "Web console rebranded with the logo {0}", logo.getFileName());
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to mark the web console as rebranded", ex);
            return false;
        }
    }

    /**
     * Keeps the URL as the home URL the logo links to (an empty one removes it); true when it differs from
     * the saved one. A null URL leaves the saved one.
     */
    public boolean updateUrlForRebrandedImage(String webUrl) {
        if (webUrl == null) {
            return false;
        }
        String url = webUrl.trim();
        String saved = SyMUtil.getSyMParameter("HOME_URL");
        if (url.equals(saved == null ? "" : saved.trim())) {
            return false;
        }
        if (url.isEmpty()) {
            SyMUtil.deleteSyMParameter("HOME_URL");
        } else {
            SyMUtil.updateSyMParameter("HOME_URL", url);
        }
        logger.log(Level.INFO, "Rebranding home URL changed to {0}", url);
        return true;
    }

    /**
     * Puts the console's rebranding into the map: logoPath, isRebranded, homeURL (the product's URL when
     * none is saved) and copyrightText.
     */
    public void getRebrandDetails(Map rebrandDetails) {
        rebrandDetails.put("logoPath", CustomerInfoUtil.getInstance().getRebrandLogoPathForWebConsole());
        rebrandDetails.put("isRebranded", Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_REBRANDED")));
        String homeURL = SyMUtil.getSyMParameter("HOME_URL");
        rebrandDetails.put("homeURL", homeURL != null && !homeURL.isEmpty() ? homeURL : ProductUrlLoader.getInstance().getValue("prodUrl"));
        String copyrightText = SyMUtil.getSyMParameter("COPYRIGHT_TEXT");
        if (copyrightText != null) {
            rebrandDetails.put("copyrightText", copyrightText);
        }
    }
}
