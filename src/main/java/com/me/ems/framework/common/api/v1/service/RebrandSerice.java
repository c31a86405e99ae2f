package com.me.ems.framework.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * Serves a customer's rebranding images from the web folder (the folder that holds client-data):
 * <ul>
 * <li>the customer logo: the customer's own upload
 * (client-data/&lt;customer&gt;/customer-data/logo/customer-logo.png), else the product logo of the
 * console theme, rebranded or default (see CustomerInfoUtil.getLogoPath);</li>
 * <li>the agent image: the ICON_PATH saved for the customer (DCRebrand, a web path such as
 * /client-data/5/images/rebranded-agent-logo.gif), else the default agent image
 * /images/rebrand_agent_uems.png.</li>
 * </ul>
 * The content type follows the file's extension (png, gif, else jpeg). An image that is not on
 * disk gives 404 (RESOURCE0001); a path leading outside the web folder is refused the same way.
 */
public class RebrandSerice {

    private static final Logger LOGGER = Logger.getLogger(RebrandSerice.class.getName());
    public static final String DEFAULT_AGENT_IMAGE = "/images/rebrand_agent_uems.png";

    public Response getRebrandImage(Long customerID) throws APIException {
        String path = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getLogoPath(customerID);
        return imageResponse(path == null ? null : new File(path));
    }

    public Response getRebrandAgentImage(Long customerID) throws APIException {
        String webPath = null;
        try {
            DataObject dobj = SyMUtil.getPersistence().get("DCRebrand",
                    new Criteria(Column.getColumn("DCRebrand", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            if (dobj != null && !dobj.isEmpty()) {
                webPath = (String) dobj.getFirstValue("DCRebrand", "ICON_PATH");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the agent image of customer " + customerID, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        File webDir = new File(DCMetaDataUtil.getInstance().getClientDataParentDir());
        File image = webPath == null || webPath.trim().isEmpty() ? null : webFile(webDir, webPath);
        if (image == null || !image.isFile()) {
            image = webFile(webDir, DEFAULT_AGENT_IMAGE);
        }
        return imageResponse(image);
    }

    /** The file at the web path under the web folder; null when the path leads outside it. */
    private static File webFile(File webDir, String webPath) {
        try {
            File file = new File(webDir, webPath.replace('/', File.separatorChar)).getCanonicalFile();
            return file.toPath().startsWith(webDir.getCanonicalFile().toPath()) ? file : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static Response imageResponse(File image) throws APIException {
        if (image == null || !image.isFile()) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found");
        }
        try {
            String name = image.getName().toLowerCase(Locale.ROOT);
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
            return Response.ok(Files.readAllBytes(image.toPath()), type).build();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the image " + image, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
