/*
 * Builds a JSON summary of the server's build and product, combining the product properties from
 * MDMUtil with MDM properties read from compatible-product.conf under the installation directory.
 * getServerDetails calls the private reader, which falls back to an empty Properties when reading
 * fails, so a missing or unreadable file does not make the method fail.
 */
package com.me.mdm.plugin.util;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.util.MDMServerDetailsUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMServerDetailsUtilImpl implements MDMServerDetailsUtil {

    private Logger logger = Logger.getLogger(MDMServerDetailsUtilImpl.class.getName());

    @Override
    public JSONObject getServerDetails() {
        try {
            Properties properties = MDMUtil.getProductProperties();
            Properties mdmProps = getMDMProperties();
            JSONObject serverDetails = new JSONObject();
            serverDetails.put("dc_build_number", properties.get("buildnumber"));
            serverDetails.put("product_name", properties.get("productname"));
            // The MDM build number comes from the conf file, unlike the two values above.
            serverDetails.put("build_number", mdmProps.get("mdmbuildnumber"));
            return serverDetails;
        } catch (JSONException e) {
            // Callers get null, not a partial object, when building the JSON fails.
            logger.log(Level.SEVERE, "exception in getServerDetails", e);
            return null;
        }
    }

    private Properties getMDMProperties() {
        Properties props = null;
        try {
            String fname = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "compatible-product.conf";
            logger.log(Level.FINE, "***********getMDMProperties *********** fname: {0}", fname);
            props = FileAccessUtil.readProperties(fname);
        } catch (Exception ex) {
            // A read failure is only logged; this method then returns an empty Properties.
            logger.log(Level.WARNING, "Caught exception while getting product properties.", ex);
        }
        // Callers never receive null, even when readProperties returns none.
        return props != null ? props : new Properties();
    }
}
