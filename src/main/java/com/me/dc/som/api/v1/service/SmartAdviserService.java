/*
 * Builds the advice cards shown for end-of-life Windows versions, Windows 11 readiness and Mac
 * 32-bit software, and reads or clears the per-user flag that controls whether the adviser is
 * shown. getSmartAdviserCardsInfo gathers device counts for the login, then calls one private
 * builder for each card whose count is positive. Each builder returns a SmartAdviserCard holding a
 * summary map and a links map. The builders share three helpers: checkAndAddRolePermissions marks
 * a card disabled when the login lacks every listed read role, addSmartCardActions appends action
 * maps and addHelpDocs fills help-doc maps. The two status methods work on a UserParams row whose
 * name SoMCoreUtil derives from the customer.
 */
package com.me.dc.som.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigTemplateUtil;
import com.me.dc.som.api.v1.model.SmartAdviserCard;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SmartAdviserService {

    /**
     * Only logging state lives on the instance, so calls keep no per-request data between them.
     */
    private Logger logger = Logger.getLogger(SmartAdviserService.class.getName());

    /**
     * Returns a map that always has "showAdviser" and has an "advisers" list only when showAdviser
     * is true. Windows cards are considered only when the login sees at least one Windows
     * computer. Cards are listed in this order: Windows 10, Windows 7, legacy, Windows 11, Mac. No
     * statement here throws DCAPIException itself, and failures in the final block are logged
     * rather than rethrown.
     */
    public Map getSmartAdviserCardsInfo(Long customerID, Long userID, Long loginID) throws DCAPIException {

        // The same role flag is passed to each scoped count call below, so all of them are taken
        // under one scope for this login.
        Boolean hasAllMgdComputerScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        // platform 1 = Windows, 2 = Mac
        int windowsCount = SoMCoreUtil.getInstance().getSystemCountByPlatform(customerID, loginID, hasAllMgdComputerScope, 1);
        int macCount = SoMCoreUtil.getInstance().getSystemCountByPlatform(customerID, loginID, hasAllMgdComputerScope, 2);

        Map cardInfo = new HashMap();
        List cards = new ArrayList();
        boolean showAdviser = false;

        // Win Cards
        if (windowsCount > 0) {
            // Windows count values
            int windows10Count = SoMCoreUtil.getInstance().getEoLSystemCount(customerID, loginID, hasAllMgdComputerScope, "WINDOWS_10");
            int windows7Count = SoMCoreUtil.getInstance().getEoLSystemCount(customerID, loginID, hasAllMgdComputerScope, "WINDOWS_7");

            // Windows XP and Vista are summed into one legacy count. For example, 2 XP and 1 Vista
            // systems give 3 and a single legacy card.
            int windowsLegacyCount = SoMCoreUtil.getInstance().getEoLSystemCount(customerID, loginID, hasAllMgdComputerScope, "WINDOWS_XP");
            windowsLegacyCount += SoMCoreUtil.getInstance().getEoLSystemCount(customerID, loginID, hasAllMgdComputerScope, "WINDOWS_VISTA");

            int windows11NonCompatibleCount = InvDBUtil.windows11NonCompatibleDeviceCount();
            int windows11CompatibleCount = InvDBUtil.windows11CompatibleDeviceCount();

            // This condition is the union of the four card conditions that follow, so the flag is
            // set exactly when at least one Windows card is added.
            if (windows7Count > 0 || windows10Count > 0 || windowsLegacyCount > 0 || windows11NonCompatibleCount > 0 || windows11CompatibleCount > 0) {
                showAdviser = true;
            }

            if (windows10Count > 0) {
                cards.add(this.getWindows10Card(windowsCount, windows10Count, loginID));
            }
            if (windows7Count > 0) {
                cards.add(this.getWindows7Card(windowsCount, windows7Count, loginID));
            }
            if (windowsLegacyCount > 0) {
                cards.add(this.getWindowsLegacyCard(windowsCount, windowsLegacyCount, loginID));
            }
            // One card covers both Windows 11 counts, so it appears when either is positive. For
            // example, 0 compatible and 4 incompatible devices still yield a card.
            if (windows11NonCompatibleCount > 0 || windows11CompatibleCount > 0) {
                cards.add(this.getWindows11CompatibilityCard(windows11NonCompatibleCount, windows11CompatibleCount, loginID));
            }
        }

        // Mac Cards
        int macVulnerableCount = InvUtil.get32BitSoftwareComputersCount(customerID, loginID, hasAllMgdComputerScope, null);
        // The vulnerable count is fetched even when there are no Macs, but a Mac card needs both
        // counts to be positive.
        if (macCount > 0 && macVulnerableCount > 0) {
            showAdviser = true;
            cards.add(this.getMac32BitCard(macCount, macVulnerableCount, loginID));
        }

        // When no card qualified, the advisers key is left out rather than set to an empty list.
        if (showAdviser) {
            cardInfo.put("advisers", cards);
        }

        // If the message lookup or the computer count throws, the error is logged and
        // emptyCardMessage or isSoMDefined may be missing, but showAdviser is still set after this
        // block.
        try {
            cardInfo.put("emptyCardMessage", I18N.getMsg("dc.common.eol.empty_card_description"));
            boolean somDefined = false;
            // Any managed computer makes isSoMDefined true; a count of zero leaves it false.
            int managedCompCount = SoMCoreUtil.getInstance().getManagedComputersCount((String) null);
            if (managedCompCount > 0) {
                somDefined = true;
            }
            cardInfo.put("isSoMDefined", somDefined);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in returning smart adviser cards", ex);
        }

        cardInfo.put("showAdviser", showAdviser);

        return cardInfo;
    }

    /**
     * Builds the Windows 10 card: totalData carries all Windows computers and differenceData the
     * Windows 10 count, for example 40 and 12. The only action opens a dialog component with a
     * payload naming the view, and it is offered only to PatchMgmt_Write. readKBs stays empty. Any
     * exception is logged and the method returns whatever card exists, which is null when the
     * constructor call itself failed.
     */
    private SmartAdviserCard getWindows10Card(int totalCount, int eolCount, Long loginID) {
        SmartAdviserCard smartAdviserCard = null;

        try {
            smartAdviserCard = new SmartAdviserCard(I18N.getMsg("dc.common.eol.windows_10_title"),
                    I18N.getMsg("dc.common.eol.windows_10_description"),
                    "/webclient#/uems/patch-mgmt/systems/windows-eol-systems?viewName=windows10");

            Map cardSummary = new HashMap();
            Map summaryData = new HashMap();
            summaryData.put("count", totalCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.windows_tooltip", totalCount));
            cardSummary.put("totalData", summaryData);

            summaryData = new HashMap();
            summaryData.put("count", eolCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.windows_10_tooltip", eolCount));
            cardSummary.put("differenceData", summaryData);
            // Adds disableCard and remarks to the same summary map, so a login without
            // PatchMgmt_Read still receives the card, but disabled and with an access-denied
            // remark.
            this.checkAndAddRolePermissions(cardSummary, loginID, "PatchMgmt_Read");
            smartAdviserCard.setCardSummary(cardSummary);

            List actions = new ArrayList();
            Map payload = new HashMap();
            payload.put("viewName", "Win10EoLSystemsView");
            if (DMUserHandler.isUserInRole(loginID, "PatchMgmt_Write")) {
                addSmartCardActions(actions, I18N.getMsg("dc.patch.deploy_patch"), "component", "", "patch-mgmt/common/deploy-win10-fp-dialog", payload, null);
            }

            Map links = new HashMap();
            links.put("readKBs", new ArrayList());
            links.put("actions", actions);
            smartAdviserCard.setLinks(links);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in returning win 10 smart adviser card", ex);
        }
        return smartAdviserCard;
    }

    /**
     * Builds the Windows 7 card in the same summary shape as the Windows 10 card. It always lists
     * one upgrade article and adds a migration article only when isMSPorSAS is false. The ESU key
     * action links to the script templates page with a title-and-description help doc, and only
     * logins holding either configuration write role get it.
     */
    private SmartAdviserCard getWindows7Card(int totalCount, int eolCount, Long loginID) {
        SmartAdviserCard smartAdviserCard = null;

        try {
            smartAdviserCard = new SmartAdviserCard(I18N.getMsg("dc.common.eol.windows_7_title"),
                    I18N.getMsg("dc.common.eol.windows_7_description"),
                    "/webclient#/uems/patch-mgmt/systems/windows-eol-systems?os=WINDOWS_7");

            Map cardSummary = new HashMap();
            Map summaryData = new HashMap();
            summaryData.put("count", totalCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.windows_tooltip", totalCount));
            cardSummary.put("totalData", summaryData);

            summaryData = new HashMap();
            summaryData.put("count", eolCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.windows_7_tooltip", eolCount));
            cardSummary.put("differenceData", summaryData);
            this.checkAndAddRolePermissions(cardSummary, loginID, "PatchMgmt_Read");
            smartAdviserCard.setCardSummary(cardSummary);

            List readKBs = new ArrayList();
            Map readKB = new HashMap();
            readKB.put("displayText", I18N.getMsg("dc.common.eol.upgrade_win10"));
            readKB.put("referenceURI", "https://www.vendor.example/products/desktop-central/deploy-windows-10-how-to.html?product-advisor");
            readKBs.add(readKB);

            if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
                readKB = new HashMap();
                readKB.put("displayText", I18N.getMsg("dc.common.eol.deploy_win10"));
                readKB.put("referenceURI", "https://www.vendor.example/products/desktop-central/windows-10-migration-guide.html?product");
                readKBs.add(readKB);
            }

            Map helpDoc = new HashMap();
            // url and linkText are null, so this help doc holds only a title and a description.
            addHelpDocs(helpDoc, I18N.getMsg("dc.common.eol.deploy_esu_key"), I18N.getMsg("dc.common.eol.deploy_esu_key_description"), null, null);
            List actions = new ArrayList();
            if (DMUserHandler.isUserInRole(loginID, "Configurations_Write") || DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Write")) {
                addSmartCardActions(actions, I18N.getMsg("dc.common.eol.deploy_esu_key"), "link", "/webclient#/uems/configuration/script/templates?scriptName=DeployESUMAKKey.exe", "", null, helpDoc);
            }

            Map links = new HashMap();
            links.put("readKBs", readKBs);
            links.put("actions", actions);
            smartAdviserCard.setLinks(links);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in returning win 7 smart adviser card", ex);
        }
        return smartAdviserCard;
    }

    /**
     * Builds the XP/Vista card from the combined legacy count. It never carries actions, and its
     * only article is left out when isMSPorSAS is true, so both link lists can be empty.
     */
    private SmartAdviserCard getWindowsLegacyCard(int totalCount, int eolCount, Long loginID) {
        SmartAdviserCard smartAdviserCard = null;

        try {
            smartAdviserCard = new SmartAdviserCard(I18N.getMsg("dc.common.eol.windows_legacy_title"),
                    I18N.getMsg("dc.common.eol.windows_legacy_description"),
                    "/webclient#/uems/patch-mgmt/systems/windows-eol-systems");

            Map cardSummary = new HashMap();
            Map summaryData = new HashMap();
            summaryData.put("count", totalCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.windows_tooltip", totalCount));
            cardSummary.put("totalData", summaryData);

            summaryData = new HashMap();
            summaryData.put("count", eolCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.windows_legacy_tooltip", eolCount));
            cardSummary.put("differenceData", summaryData);
            this.checkAndAddRolePermissions(cardSummary, loginID, "PatchMgmt_Read");
            smartAdviserCard.setCardSummary(cardSummary);

            List readKBs = new ArrayList();
            if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
                Map readKB = new HashMap();
                readKB.put("displayText", I18N.getMsg("dc.common.eol.deploy_win10"));
                readKB.put("referenceURI", "https://www.vendor.example/products/desktop-central/windows-10-migration-guide.html?product");
                readKBs.add(readKB);
            }

            Map links = new HashMap();
            links.put("readKBs", readKBs);
            links.put("actions", new ArrayList());
            smartAdviserCard.setLinks(links);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in returning win xp/vista smart adviser card", ex);
        }
        return smartAdviserCard;
    }

    /**
     * Builds one card from both Windows 11 counts. The total is their sum and differenceData holds
     * the compatible part. For example, 3 compatible and 2 incompatible devices give a total of 5,
     * a difference of 3, and the compatible-filtered report URL.
     */
    private SmartAdviserCard getWindows11CompatibilityCard(int windows11NonCompatibleCount, int windows11CompatibleCount, Long loginID) {
        SmartAdviserCard smartAdviserCard = null;

        logger.log(Level.INFO, "Inside getWindows11CompatibilityCard for Zia Analysis");
        logger.log(Level.INFO, "Windows 11 Compatible Devices : {0} || Windows 11 Incompatible Devices : {1}", new Object[]{windows11CompatibleCount, windows11NonCompatibleCount});
        try {
            int totalCount = windows11CompatibleCount + windows11NonCompatibleCount;

            String totalToolTip = "dc.common.windows_11_eligible_devices";
            String graphUrl = "/webclient#/uems/reports/inventory/reports/200027?windows11=compatible";

            // With no compatible devices the whole total is incompatible, so the total tooltip key
            // switches and the card links to the unfiltered report. For example, 0 and 5 give a
            // total of 5 and a difference of 0.
            if (windows11CompatibleCount == 0) { // Win 11 Non Compatible Devices
                totalToolTip = "dc.common.ncd.windows_11_tooltip";
                graphUrl = "/webclient#/uems/reports/inventory/reports/200027";
            }

            smartAdviserCard = new SmartAdviserCard(I18N.getMsg("dc.common.win11.supported_devices"),
                    I18N.getMsg("dc.common.ncd.windows_11_compatible_description"), graphUrl);

            Map cardSummary = new HashMap();
            Map summaryData = new HashMap();

            summaryData.put("count", totalCount);
            summaryData.put("description", I18N.getMsg(totalToolTip, totalCount));
            cardSummary.put("totalData", summaryData);

            summaryData = new HashMap();

            summaryData.put("count", windows11CompatibleCount);
            summaryData.put("description", I18N.getMsg("dc.common.ncd.windows_11_compatible_tooltip", windows11CompatibleCount));
            cardSummary.put("differenceData", summaryData);
            // Card access here checks PatchMgmt_Read, while the report action below is gated
            // separately on Configurations_Write.
            this.checkAndAddRolePermissions(cardSummary, loginID, "PatchMgmt_Read");
            smartAdviserCard.setCardSummary(cardSummary);

            List actions = new ArrayList();

            if (DMUserHandler.isUserInRole(loginID, "Configurations_Write")) {
                addSmartCardActions(actions, I18N.getMsg("dc.inv.reports.w11.devices_report"), "link", "/webclient#/uems/reports/inventory/reports/200027", "", null, null);
            }

            List readKBs = new ArrayList();
            if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
                Map readKB = new HashMap();
                readKB.put("displayText", I18N.getMsg("dc.common.ncd.deploy_windows_11"));
                readKB.put("referenceURI", "https://www.vendor.example/products/desktop-central/deploy-windows-11-how-to.html");
                readKBs.add(readKB);
            }
            Map links = new HashMap();
            links.put("readKBs", readKBs);
            links.put("actions", actions);
            smartAdviserCard.setLinks(links);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in returning win 11 compatibility smart adviser card", ex);
        }
        return smartAdviserCard;
    }

    /**
     * Builds the Mac 32-bit card: totalData is all Macs and differenceData the Macs found with
     * 32-bit software. Access needs Inventory_Read or Report_Read, and readKBs is always empty.
     */
    private SmartAdviserCard getMac32BitCard(int totalCount, int eolCount, Long loginID) {
        SmartAdviserCard smartAdviserCard = null;

        try {
            smartAdviserCard = new SmartAdviserCard(I18N.getMsg("dc.common.eol.mac_32bit_title"),
                    I18N.getMsg("dc.common.eol.mac_32bit_description"),
                    "/webclient#/uems/reports/inventory/reports/3264");

            Map cardSummary = new HashMap();
            Map summaryData = new HashMap();
            summaryData.put("count", totalCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.mac_tooltip", totalCount));
            cardSummary.put("totalData", summaryData);

            summaryData = new HashMap();
            summaryData.put("count", eolCount);
            summaryData.put("description", I18N.getMsg("dc.common.eol.mac_vulnerable_tooltip", eolCount));
            cardSummary.put("differenceData", summaryData);
            this.checkAndAddRolePermissions(cardSummary, loginID, "Inventory_Read", "Report_Read");
            smartAdviserCard.setCardSummary(cardSummary);

            Map helpDoc = new HashMap();
            addHelpDocs(helpDoc, I18N.getMsg("dc.common.eol.disable_auto_update"), I18N.getMsg("dc.common.eol.disable_auto_update_description"), null, null);

            List actions = new ArrayList();
            // The template ID is looked up by name even when the login lacks the write roles and
            // no action is added. It is then joined into the link path by string concatenation.
            Long templateID = ConfigTemplateUtil.getTemplateIDByTemplateName("dc.conf.template.Disable_Mac_Automatic_Updates");
            String templateURL = "/webclient#/uems/configuration/templates/" + templateID + "/create-configuration";
            if (DMUserHandler.isUserInRole(loginID, "Configurations_Write") || DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Write")) {
                addSmartCardActions(actions, I18N.getMsg("dc.common.eol.disable_auto_update"), "link", templateURL, "", null, helpDoc);
            }

            Map links = new HashMap();
            links.put("readKBs", new ArrayList());
            links.put("actions", actions);
            smartAdviserCard.setLinks(links);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in returning mac 32 smart adviser card", ex);
        }
        return smartAdviserCard;
    }

    /**
     * Grants access when the login holds any one of the roles; the loop stops at the first match,
     * so hasRoles ends true only in that case. A null or empty roles array leaves hasRoles false
     * and so disables the card. remarks is an empty string for allowed logins and the localized
     * access-denied text otherwise.
     */
    private void checkAndAddRolePermissions(Map cardSummary, Long loginID, String... roles) throws Exception {
        boolean hasRoles = false;
        if (roles != null && roles.length > 0) {
            for (String role : roles) {
                hasRoles = DMUserHandler.isUserInRole(loginID, role);
                if (hasRoles) {
                    break;
                }
            }
        }
        cardSummary.put("disableCard", !hasRoles);
        cardSummary.put("remarks", !hasRoles ? I18N.getMsg("dc.common.eol.access_denied") : "");
    }

    /**
     * Appends one action map with six keys. A null url or componentName becomes an empty string,
     * and a null payload or helpDocs becomes a new empty map, so those four keys never hold null.
     */
    private void addSmartCardActions(List actions, String displayText, String type, String url, String componentName, Map payload, Map helpDocs) {
        Map action = new HashMap();
        action.put("displayText", displayText);
        action.put("type", type);
        action.put("url", (url == null) ? "" : url);
        action.put("componentName", (componentName == null) ? "" : componentName);
        action.put("payload", (payload == null) ? new HashMap() : payload);
        action.put("helpDoc", (helpDocs == null) ? new HashMap() : helpDocs);
        actions.add(action);
    }

    /**
     * Fills the caller's map in place. referenceURI and linkText are added together only when both
     * are non-null, so a help doc never has one without the other.
     */
    private void addHelpDocs(Map helpDoc, String title, String description, String url, String linkText) {
        helpDoc.put("title", title);
        helpDoc.put("description", description);
        if (url != null && linkText != null) {
            helpDoc.put("referenceURI", url);
            helpDoc.put("linkText", linkText);
        }
    }

    /**
     * Only a false value does anything: it deletes this login's adviser parameter for the customer
     * and reports status true. A true value changes nothing and returns status false. Any failure
     * during the lookup or delete is logged and rethrown as an internal-error DCAPIException.
     */
    public Map updateShowAdviserStatus(Long loginID, Long customerID, Boolean value) throws DCAPIException {
        Map updateInfo = new HashMap();
        Boolean status = false;
        try {
            // Once the parameter is deleted, a later getShowAdviserStatus finds no row and reports
            // showAdviser false.
            if (!value) { // true to false-delete
                String userParam = SoMCoreUtil.getInstance().getSmartAdviserStatusUserParam(customerID);
                SyMUtil.deleteUserParameter(loginID, userParam);
                status = true;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in updateShowAdviserStatus", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs");
        }
        updateInfo.put("status", status);
        return updateInfo;
    }

    /**
     * showAdviser is true only when this login has a UserParams row with the customer's adviser
     * parameter name and redirection is enabled in SoMCoreUtil. Only the row's presence matters,
     * not its value. isSoMDefined is fetched after the try block, so an exception from that call
     * is not wrapped in a DCAPIException.
     */
    public Map getShowAdviserStatus(Long loginID, Long customerID) throws DCAPIException {
        Map statusInfo = new HashMap();
        boolean status = false;
        try {
            String userParam = SoMCoreUtil.getInstance().getSmartAdviserStatusUserParam(customerID);
            // comparator 0 = equal
            Criteria criteria = new Criteria(new Column("UserParams", "PARAM_NAME"), userParam, QueryConstants.EQUAL, false).and(new Criteria(new Column("UserParams", "USER_ACCOUNT_ID"), loginID, QueryConstants.EQUAL));
            // The two criteria are joined with and, so a row with the same name that belongs to
            // another login does not count.
            DataObject userParamDO = SyMUtil.getPersistence().get("UserParams", criteria);
            if (userParamDO != null && userParamDO.size("UserParams") > 0) {
                status = true;
            }

            // This check overrides a found row: when redirection is disabled the status is false
            // whatever the parameter says.
            if (!SoMCoreUtil.getInstance().isSmartAdvRediretionEnabled()) {
                status = false;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in status of show advisor card", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs");
        }
        statusInfo.put("isSoMDefined", SoMCoreUtil.getInstance().isSoMDefined());
        statusInfo.put("showAdviser", status);
        return statusInfo;
    }

}
