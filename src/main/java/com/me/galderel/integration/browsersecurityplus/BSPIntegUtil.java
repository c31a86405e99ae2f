/*
 * Reads BSP integration settings and add-on status. getBSPIntegrationMode and getBSPServerDetails
 * both read the server settings stored under BSPAPPLICATION: the first reduces them to the
 * IS_ENABLED flag, and the second copies the server fields into a JSON object keyed by the BSP*
 * constants. getBSPAddonStatus instead scans the current customer's add-on list. Callers reach all
 * three through the shared instance from getInstance.
 */
package com.me.galderel.integration.browsersecurityplus;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.onpremise.server.util.DemoUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BSPIntegUtil {

    static Logger logger = Logger.getLogger("BSPIntegrationLogger");

    public static final String BSPAPPLICATION = "BrowserSecurityPlus";
    public static final String BSPHOST = "bsp_host";
    public static final String BSPPORT = "bsp_port";
    public static final String BSPPROTOCOL = "bsp_protocol";
    public static final String BSPAUTH = "bsp_auth_key";
    public static final String BSPENABLE = "bsp_enable";
    public static final String SERVERUPURL = "/bsp/logindata";
    public static final String AUTHKEYURL = "/bsp/api/v1/bmp/users";
    public static final String BSPCLIENTURL = "/bsp/downloads/clients";
    public static final String BSPINTEGFOLDER = "bsp-addon";
    public static final String BSPINTEGBACKUPFOLDER = "bspclientbackup";
    public static final String BSPADDONZIP = "bspAddon.zip";
    /**
     * Regex for the literal marker #$REPLACE-IN-RUNTIME-BSP$#; each $ is escaped so it is not read
     * as an end anchor.
     */
    public static final String BSPINTEGREGEX = "#\\$REPLACE-IN-RUNTIME-BSP\\$#";
    /**
     * Integration parameter key whose numeric value getBSPServerDetails compares with the last
     * server startup time.
     */
    public static final String DCRESTARTFORBSP = "DC_RESTART_FOR_BSP";
    private static BSPIntegUtil bspIntegUtil = null;


    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static BSPIntegUtil getInstance() {
        if (bspIntegUtil == null) {
            bspIntegUtil = new BSPIntegUtil();
        }
        return bspIntegUtil;
    }

    public boolean getBSPIntegrationMode() {
        String isShowDCMenu = null;
        try {
            Properties props = SolutionUtil.getInstance().getServerSettings(BSPAPPLICATION);
            if (props != null && !props.isEmpty() && props.get("IS_ENABLED") != null) {
                isShowDCMenu = "" + props.get("IS_ENABLED");
            } else {
                isShowDCMenu = "false";
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Caught exception while getting BSP Enabled flag", e);
        }
        // Boolean.valueOf ignores case and gives false for null. So "TRUE" gives true, while
        // "yes", a missing flag, or an exception that leaves isShowDCMenu null all give false.
        return Boolean.valueOf(isShowDCMenu);
    }

    /**
     * Returns an empty object when no settings exist. A settings key missing from props yields
     * null, which org.json's put treats as removing the key, so that field is simply absent.
     */
    public JSONObject getBSPServerDetails() throws Exception {
        Properties props = SolutionUtil.getInstance().getServerSettings(BSPAPPLICATION);
        JSONObject response = new JSONObject();
        if (props != null && !props.isEmpty()) {
            response.put(BSPHOST, props.get("SERVER"));
            response.put(BSPPORT, props.get("PORT"));
            response.put(BSPPROTOCOL, props.get("PROTOCOL"));
            response.put(BSPAUTH, props.get("AUTHENDICATION_KEY"));
            response.put(BSPENABLE, props.get("IS_ENABLED"));
            String lastBSPRestartTime = com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue(DCRESTARTFORBSP);
            // restart_server is added only when the stored value is greater than the last startup
            // time, e.g. 2000 against 1500. A non-numeric value makes Long.valueOf throw out of
            // this method.
            if (lastBSPRestartTime != null && Long.valueOf(lastBSPRestartTime) > Long.valueOf(SyMUtil.getLastServerStartupTimeFromDB())) {
                response.put("restart_server", Boolean.TRUE);
            }
            if (new DemoUtil().isDemoMode()) {
                response.put("demo_mode", Boolean.TRUE);
            }
        }
        return response;
    }

    public boolean getBSPAddonStatus() {
        Boolean bspAddonEnabled = false;
        try {
            // Reads add-on statuses for the current customer. Any exception, including a missing
            // add_on_name, leaves the result false.
            JSONArray bspaddonJSONArray = new AddOnHandler().getAddOnsStatus(CustomerInfoUtil.getInstance().getCustomerId());
            if (bspaddonJSONArray != null && bspaddonJSONArray.length() > 0) {
                for (int i = 0; i < bspaddonJSONArray.length(); i++) {
                    JSONObject addOnJSON = bspaddonJSONArray.getJSONObject(i);
                    if (addOnJSON.getString("add_on_name").equalsIgnoreCase("BrowserSecurity")) {
                        // Concatenating with "" lets a numeric or a string status parse the same
                        // way, e.g. 2 or "2" both give 2. Once the result is true, a later
                        // matching entry with another status does not reset it.
                        int status = Integer.parseInt(addOnJSON.get("status") + "");
                        // statuses 1 and 2 both count as enabled
                        if (status == 1 || status == 2) {
                            bspAddonEnabled = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "exception occured while getting addon status", e);
        }
        return bspAddonEnabled;
    }

}
