package com.me.ems.framework.server.quicklaunch.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.server.quicklaunch.core.QuickLaunchUtil;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.parser.JSONParser;

/**
 * The console's quick launch links, read from conf/quicklaunch.json under the server home (a list
 * of {"key": message key of the name, "link": URL with "{property}" placeholders, "products": the
 * products it applies to}): GET quickLaunch answers those that apply to this server
 * (QuickLaunchUtil.isApplicable), each with its localised "displayName" and its "url" with the
 * product's values put in. The path and the media type are chosen here.
 */
@Path("quickLaunch")
public class QuickLaunchController {

    private static final Logger LOGGER = Logger.getLogger(QuickLaunchController.class.getName());

    @GET
    @Produces("application/quickLaunch.v1+json")
    public Map<String, Object> getQuickLaunchLinks(@Context SecurityContext securityContext) throws APIException {
        List<Map<String, Object>> links = new ArrayList<>();
        try (Reader reader = new FileReader(SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "quicklaunch.json")) {
            List<Map<String, Object>> entries = (List<Map<String, Object>>) new JSONParser().parse(reader);
            Map<String, String> productProperties = SyMUtil.getProductLoaderProperties();
            Pattern placeHolder = Pattern.compile("\\{(.*?)}");
            for (Map<String, Object> entry : entries) {
                if (!(boolean) QuickLaunchUtil.isApplicable(entry, securityContext.getUserPrincipal()).get("isApplicable")) {
                    continue;
                }
                Map<String, Object> link = new HashMap<>();
                link.put("displayName", I18N.getMsg((String) entry.get("key")));
                link.put("url", QuickLaunchUtil.replacePlaceHolders((String) entry.get("link"), productProperties, placeHolder));
                links.add(link);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the quick launch links", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("quickLaunch", links);
        return result;
    }
}
