/*
 * Exposes POST endpoints under the configuration path that deploy Mac, Linux and Windows
 * configurations. Most routes map to a fixed numeric configuration ID; the display route picks its
 * ID from the body and the modern Mac route from the path. Every deploy route then calls
 * deployConfiguration, which checks storage and input, resolves the customer and user from the
 * request context, writes version and deployment fields into the caller's map, and passes it to
 * ConfigDeployService for persistence. A package-archive check runs before persistence and can end
 * the call early by returning its own status table. One further endpoint validates Windows
 * software package IDs through PackageService and does not touch the deploy path.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.softwaredeployment.api.v1.service.PackageService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The class-level path is joined with each method path, so the Mac font route, for example, is
 * served at configuration/mac/font/deploy. The class is marked requireCustomerID = true, yet
 * deployConfiguration still falls back to the default customer when X-Customer is absent or "all".
 */
@Path("configuration")
@CustomerSegmented(requireCustomerID = true)
public class ConfigDeployController {

    /**
     * Created per controller instance. Every deploy route reaches this service twice: once for the
     * storage check and once for the final persistence.
     */
    ConfigDeployService deployService = new ConfigDeployService();
    /**
     * Shared singleton used both to validate the incoming fields against the configuration ID and
     * to turn the immediate flag into the stored deploy action.
     */
    SingleConfigUtil util = SingleConfigUtil.getInstance();
    /**
     * Used only to read the MIME version from the request context before the fields are persisted.
     */
    ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    /**
     * Used only by the Windows software validation endpoint; the deploy routes do not call it.
     */
    PackageService pkgService = new PackageService();
    Logger logger = Logger.getLogger("ConfigDeployController");

    /**
     * Common deploy path behind every deploy route; it carries no HTTP method annotation, so
     * JAX-RS never routes requests to it directly. Checks run in a fixed order: storage, then
     * field validity, then archive state. Each failure stops the call before anything is
     * persisted. The caller's map is changed in place, and mimeVersion is written before the
     * archive check, so it is present even when the archived status table is returned instead of
     * persisting.
     */
    public Hashtable deployConfiguration(int configId, Boolean isImmediate, final Map configFieldsMap, final ContainerRequestContext requestContext) throws DCAPIException {
        // Storage runs first and is reported as HTTP 413, unlike the later input errors, which
        // carry no explicit status. The int ID is widened to long for this service call.
        if (!deployService.checkStorageAvailable(configFieldsMap, (long) configId)) {
            throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "ems.rest.api_storage_full", new String[0]);
        }
        // Validation depends on the ID, so the same map can pass for one configuration and fail
        // for another. This is why the display route settles on 102 or 132 before calling here.
        final boolean isValidApiProps = util.checkValidApiProps(configFieldsMap, configId);
        if (!isValidApiProps) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
        }
        // Read from the request context's properties rather than from a header, so it is whatever
        // was placed on the context before this resource method runs.
        final String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // The principal is cast to DCUser and passed both to the archive check and to persistence
        // as the acting user.
        final DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Example: X-Customer "7" gives customer 7, while an absent value or "ALL" in any case
        // gives the default customer. A non-numeric value makes Long.parseLong throw
        // NumberFormatException rather than a DCAPIException.
        final Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer().longValue();
        // The version is derived from the request's content type, which every route here declares
        // as a v1 vendor media type. It is stored under mimeVersion alongside the client's fields.
        final String version = cfgUtil.getMimeVersionFromContentType(requestContext);
        configFieldsMap.put("mimeVersion", version);
        // Read here but only compared after the archive check. It decides whether the immediate
        // flag is kept.
        final String configType = (String)configFieldsMap.get("configType");
        try {
            // The map is cast to HashMap for the archive check. Any exception inside this try,
            // including one from that cast or from the check itself, is reported as the same
            // generic internal error.
            final Hashtable archivedTable = SWPackageUtil.getInstance().isPkgArchived((HashMap) configFieldsMap, "SW-CONFIG", I18N.getMsg("dc.sd.sw.archived.deployed", new Object[0]), dcUser);
            // A status other than null or the empty string ends the call here, and the check's own
            // table becomes the response body; nothing is persisted in that case.
            if (archivedTable.get("status") != null && !archivedTable.get("status").equals("")) {
                return archivedTable;
            }
        } catch (final Exception ex) {
            // Thrown without an explicit HTTP status, unlike the storage error, and carrying no
            // detail from the caught exception.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        // The comparison ignores case, so "user" or "USER" also match. Example: immediate=true
        // with configType user still yields the non-immediate deploy action, because the flag is
        // overwritten here.
        if (configType.equalsIgnoreCase("User")) {
            isImmediate = false;
        }
        // These three fields are written only after every check has passed, so they reflect the
        // final immediate decision; configCategory is always 1 on this path.
        configFieldsMap.put("deployAction", util.getDeployAction(isImmediate));
        configFieldsMap.put("configCategory", 1);
        configFieldsMap.put("printConfigOneLiner", Boolean.TRUE);
        // The service's table is returned unchanged as the response, under the configDeployStatus
        // media type every deploy route declares.
        return deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
    }

    /**
     * Served at configuration/mac/messageBox/deploy. If the immediate query parameter is omitted,
     * isImmediate is null and is passed on as null unless configType is User.
     */
    @POST
    @Path("mac/messageBox/deploy")
    @Consumes({"application/deployMacMessageBox.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacMessageConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 414;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Gatekeeper route, served at configuration/mac/gateKeeper/deploy. The request must use its
     * own deployMacGateKeeper media type for JAX-RS to select this method.
     */
    @POST
    @Path("mac/gateKeeper/deploy")
    @Consumes({"application/deployMacGateKeeper.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacGateKeeperConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 405;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Login window route. It follows the same fixed-ID flow; the immediate query value goes
     * straight to deployConfiguration.
     */
    @POST
    @Path("mac/loginWindow/deploy")
    @Consumes({"application/deployMacLoginWindow.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacLoginWindowConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 406;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * System preference route. Its field validity is judged against ID 407 inside
     * deployConfiguration, not here.
     */
    @POST
    @Path("mac/sysPreference/deploy")
    @Consumes({"application/deployMacSysPreference.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacSysPreferenceConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 407;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Login items route. It adds no handling of its own beyond choosing ID 408.
     */
    @POST
    @Path("mac/loginItems/deploy")
    @Consumes({"application/deployMacLoginItems.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacLoginItemsConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 408;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Energy saver route. IDs do not follow route order: this one is 410 while network share below
     * is 409, so check the literal rather than its neighbours.
     */
    @POST
    @Path("mac/energySaver/deploy")
    @Consumes({"application/deployMacEnergySaver.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacEnergySaverConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 410;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Network share route, served at configuration/mac/networkShare/deploy, with the same
     * immediate handling as the other Mac routes.
     */
    @POST
    @Path("mac/networkShare/deploy")
    @Consumes({"application/deployMacNetworkShare.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacNetworkShareConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 409;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Mac font route. It is separate from the Windows font route, which uses 137 and its own media
     * type.
     */
    @POST
    @Path("mac/font/deploy")
    @Consumes({"application/deployMacFont.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacFontConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 411;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Mac custom script route. The Linux and Windows custom script routes use distinct IDs and
     * media types.
     */
    @POST
    @Path("mac/customScript/deploy")
    @Consumes({"application/deployMacCustomScript.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacCustomScriptConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 415;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Web shortcut route. Like the other Mac routes, it takes the optional immediate query
     * parameter.
     */
    @POST
    @Path("mac/webShortcut/deploy")
    @Consumes({"application/deployMacWebShortcut.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacWebShortcutConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 413;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Mac user management route. Note that the Windows user management route uses 126, not this
     * ID.
     */
    @POST
    @Path("mac/userMgmt/deploy")
    @Consumes({"application/deployMacUserMgmt.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacUserMgmtConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 417;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Mac file and folder operation route. The method name lacks Mac in its suffix but still
     * refers to this path only.
     */
    @POST
    @Path("mac/fileFolderOperation/deploy")
    @Consumes({"application/deployMacFileFolderOperation.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacFileFolderConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 416;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Wallpaper route. The method name drops the Mac prefix, though the path and media type are
     * Mac-specific.
     */
    @POST
    @Path("mac/wallpaper/deploy")
    @Consumes({"application/deployMacWallpaper.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWallpaperConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 418;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Linux message box route, served at configuration/linux/messageBox/deploy. The Linux routes
     * run exactly the same checks as the Mac ones.
     */
    @POST
    @Path("linux/messageBox/deploy")
    @Consumes({"application/deployLinuxMessageBox.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployLinuxMessageConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        final int configId = 814;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Linux custom script route. It passes the immediate parameter through unchanged.
     */
    @POST
    @Path("linux/customScript/deploy")
    @Consumes({"application/deployLinuxCustomScript.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployLinuxCustomScriptConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        final int configId = 815;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Takes no immediate query parameter and always passes false, so this route only ever stores
     * the non-immediate deploy action.
     */
    @POST
    @Path("windows/alert/deploy")
    @Consumes({"application/deployWindowsAlert.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinAlertConfig(final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        final int configId = 125;
        return deployConfiguration(configId, false, configFieldsMap, requestContext);
    }

    /**
     * Browser route. Like alert, it ignores any immediate flag by passing false.
     */
    @POST
    @Path("windows/browser/deploy")
    @Consumes({"application/deployWindowsBrowser.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinBrowserConfig(final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 100;
        return deployConfiguration(configId, false, configFieldsMap, requestContext);
    }

    /**
     * Common folder redirection route. Unlike the plain folder redirection route, it accepts the
     * immediate query parameter.
     */
    @POST
    @Path("windows/commonFolderRedirection/deploy")
    @Consumes({"application/deployWindowsCommonFolderRedirection.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinCommonFolderRedirectionConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 107;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Windows custom script route, served at configuration/windows/customScript/deploy.
     */
    @POST
    @Path("windows/customScript/deploy")
    @Consumes({"application/deployWindowsCustomScript.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinCustomScriptConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 121;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * The media type here lacks the Windows prefix used by most Windows routes, so clients must
     * send deployDisplay.v1+json exactly.
     */
    @POST
    @Path("windows/display/deploy")
    @Consumes({"application/deployDisplay.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployDisplayConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        // The display endpoint serves two configuration IDs: 102 by default and 132 when
        // configType is "Computer" (any case). A missing value keeps 102 and is left to
        // deployConfiguration's own checks.
        int configId = 102;
        // The literal is the receiver of equalsIgnoreCase, so a null configType leaves 102 in
        // place rather than throwing here.
        final String configType = (String) configFieldsMap.get("configType");
        if ("Computer".equalsIgnoreCase(configType)) {
            configId = 132;
        }
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Drive map route. It accepts no immediate query parameter and always passes false.
     */
    @POST
    @Path("windows/driveMap/deploy")
    @Consumes({"application/deployWindowsDriveMap.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinDriveMapConfig(final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 103;
        return deployConfiguration(configId, false, configFieldsMap, requestContext);
    }

    /**
     * Environment variable route, served at configuration/windows/envVariable/deploy, with
     * immediate passed through.
     */
    @POST
    @Path("windows/envVariable/deploy")
    @Consumes({"application/deployWindowsEnvVariable.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinEnvironmentVariableConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 105;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Firewall route. Its only handling is the fixed ID; all validation happens in
     * deployConfiguration.
     */
    @POST
    @Path("windows/firewall/deploy")
    @Consumes({"application/deployWindowsFirewall.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinFirewallConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 122;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Plain folder redirection route. It always passes false, unlike the common folder redirection
     * route above.
     */
    @POST
    @Path("windows/folderRedirection/deploy")
    @Consumes({"application/deployWindowsFolderRedirection.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinFolderRedirectionConfig(final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 106;
        return deployConfiguration(configId, false, configFieldsMap, requestContext);
    }

    /**
     * Windows font route, separate from the Mac font route.
     */
    @POST
    @Path("windows/font/deploy")
    @Consumes({"application/deployWindowsFont.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinFontConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 137;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * General settings route. The local holding the ID is spelled differently but serves the same
     * purpose as in the other routes.
     */
    @POST
    @Path("windows/general/deploy")
    @Consumes({"application/deployWindowsGeneral.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinGeneralConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int confiId = 112;
        return deployConfiguration(confiId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Group management route, with the immediate flag passed through.
     */
    @POST
    @Path("windows/groupManagement/deploy")
    @Consumes({"application/deployWindowsGroupManagement.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinGroupManagementConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 127;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Legal notice route, served at configuration/windows/legalNotice/deploy.
     */
    @POST
    @Path("windows/legalNotice/deploy")
    @Consumes({"application/deployWindowsLegalNotice.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinLegalNoticeConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 113;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Office route. It shares the shape of the other fixed-ID Windows routes.
     */
    @POST
    @Path("windows/msOffice/deploy")
    @Consumes({"application/deployWindowsMSOffice.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinOfficeConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 101;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Outlook route. It is distinct from outlookExchange below, which takes no immediate flag.
     */
    @POST
    @Path("windows/msOutlook/deploy")
    @Consumes({"application/deployWindowsMSOutlook.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinMSOutlookConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 108;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Windows message box route. It is separate from the Mac and Linux message box IDs.
     */
    @POST
    @Path("windows/messageBox/deploy")
    @Consumes({"application/deployWindowsMessageBox.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinMessageConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 117;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Outlook Exchange route. It accepts no immediate query parameter and always passes false.
     */
    @POST
    @Path("windows/outlookExchange/deploy")
    @Consumes({"application/deployWindowsOutlookExchange.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinOutlookExchangeConfig(final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 134;
        return deployConfiguration(configId, false, configFieldsMap, requestContext);
    }

    /**
     * Path route, served at configuration/windows/path/deploy.
     */
    @POST
    @Path("windows/path/deploy")
    @Consumes({"application/deployWindowsPath.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinpathConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 104;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Permission management route, with the optional immediate flag.
     */
    @POST
    @Path("windows/permissionMgmt/deploy")
    @Consumes({"application/deployWindowsPermissionMgmt.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinPermissionMgmtConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 131;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Power management route. It is a plain fixed-ID delegation.
     */
    @POST
    @Path("windows/powerMgmt/deploy")
    @Consumes({"application/deployWindowsPowerMgmt.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinPowerMgmtConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 129;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Scheduler route, with immediate passed through unchanged.
     */
    @POST
    @Path("windows/scheduler/deploy")
    @Consumes({"application/deployWindowsScheduler.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinSchedulerConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 128;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Security policy route. Its media type omits the Windows prefix.
     */
    @POST
    @Path("windows/securityPolicy/deploy")
    @Consumes({"application/deploySecurityPolicy.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deploySecurityConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 111;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Services route, served at configuration/windows/services/deploy.
     */
    @POST
    @Path("windows/services/deploy")
    @Consumes({"application/deployWindowsServices.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinServicesConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 123;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Shared printer route. It accepts no immediate query parameter and always passes false,
     * unlike the IP printer route.
     */
    @POST
    @Path("windows/sharedPrinter/deploy")
    @Consumes({"application/deploySharedPrinter.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deploySharedPrinterConfig(final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 119;
        return deployConfiguration(configId, false, configFieldsMap, requestContext);
    }

    /**
     * Windows user management route. If configType is User, deployConfiguration still forces
     * immediate to false.
     */
    @POST
    @Path("windows/userMgmt/deploy")
    @Consumes({"application/deployWindowsUserMgmt.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinUserMgmtConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 126;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Certificate distribution route. Its media type also lacks the Windows prefix.
     */
    @POST
    @Path("windows/certificateDistribution/deploy")
    @Consumes({"application/deployCertificateDistribution.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployCertificateDistributeConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 135;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Shortcut route, served at configuration/windows/shortcut/deploy.
     */
    @POST
    @Path("windows/shortcut/deploy")
    @Consumes({"application/deployShortcut.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployShortCutConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 114;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Folder backup route, with the immediate flag passed through.
     */
    @POST
    @Path("windows/folderBackup/deploy")
    @Consumes({"application/deployFolderBackup.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployFolderBackupConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 136;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Registry route. Its media type is deployRegistry.v1+json, without a Windows prefix.
     */
    @POST
    @Path("windows/registry/deploy")
    @Consumes({"application/deployRegistry.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployRegistryConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 110;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * IP printer route. It accepts immediate, unlike the shared printer route.
     */
    @POST
    @Path("windows/ipPrinter/deploy")
    @Consumes({"application/deployWindowsIPPrinter.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinIPPrinterConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 120;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Launch application route, with the usual fixed-ID delegation.
     */
    @POST
    @Path("windows/launchApplication/deploy")
    @Consumes({"application/deployWindowsLaunchApplication.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinLaunchApplicationConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 109;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Windows file and folder operation route, separate from the Mac route of the same name.
     */
    @POST
    @Path("windows/fileFolderOperation/deploy")
    @Consumes({"application/deployWindowsFileFolderOperation.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinFileFolderConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 130;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Wi-Fi route, served at configuration/windows/wifi/deploy.
     */
    @POST
    @Path("windows/wifi/deploy")
    @Consumes({"application/deployWindowsWifi.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWinWifiConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 133;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Secure USB route. Its ID sits apart from the 100-137 range used by the other Windows routes.
     */
    @POST
    @Path("windows/secureUSB/deploy")
    @Consumes({"application/deploySecureUSB.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deploySecUSBConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 171;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Validation only: it uses no request context, customer or user, and returns PackageService's
     * table directly. Its path is configuration/windowsSoftware/validate, outside the windows/
     * prefix the deploy routes use.
     */
    @POST
    @Path("windowsSoftware/validate")
    @Consumes({"application/validateWindowsSoftware.v1+json"})
    @Produces({"application/softwareValidateStatus.v1+json"})
    public Hashtable validateWindowsSoftware(final Map packageIds) throws DCAPIException {
        return pkgService.validate(packageIds);
    }

    /**
     * Windows software deployment runs through the same configuration flow, including the archive
     * check on the same field map.
     */
    @POST
    @Path("windows/software/deploy")
    @Consumes({"application/deployWindowsSoftware.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployWindowsSoftwareConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 124;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Mac software deployment, the software counterpart under the mac/ prefix.
     */
    @POST
    @Path("mac/software/deploy")
    @Consumes({"application/deployMacSoftware.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacSoftwareConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        int configId = 451;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * Linux software deployment. It follows the same flow as the other software routes.
     */
    @POST
    @Path("linux/software/deploy")
    @Consumes({"application/deployLinuxSoftware.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployLinuxSoftwareConfig(@QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        final int configId = 803;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }

    /**
     * The template matches the text after the literal modern in that segment. For example,
     * configuration/mac/modernFoo/deploy gives configName Foo, which ModernConfigurationHandler
     * resolves to an ID.
     */
    @POST
    @Path("mac/modern{configName}/deploy")
    @Consumes({"application/deployModernMac.v1+json"})
    @Produces({"application/configDeployStatus.v1+json"})
    public Hashtable deployMacModernConfig(@PathParam("configName") final String configName, @QueryParam("immediate") final Boolean isImmediate, final Map configFieldsMap, @Context final ContainerRequestContext requestContext) throws DCAPIException {
        final int configId = ModernConfigurationHandler.getInstance().getConfigIDFromLegacyName(configName);
        // -1 marks a name the handler could not resolve. Such requests are rejected with the same
        // input-missing error used for invalid fields, before any storage or archive check runs.
        if (configId != -1) {
            return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
        }
        throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
    }
}
