/*
 * Hides, prunes and repositions dashboard cards for the patch and vulnerability dashboards, based
 * on product edition, the Hide_Security_Feeds patch DB parameter and the current user's roles.
 * skipHiddenCardFormation decides per card id whether a security feed card is built at all.
 * filterCardBeans prunes an already built list in place, and customizeCardBean rewrites one card's
 * sub-data and layout. Each call looks up roles, card ids and dashboard ids afresh, and no state
 * is kept between calls beyond the shared logger. Exceptions inside each method's try block are
 * logged at WARNING and swallowed, so the card or list stays as it was when the error occurred.
 */
package com.me.uems.patch_mgmt.dashboard;

import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.utils.SMPDashboardUtil;
import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;
import com.me.uems.dashboard.core.handler.DashboardHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PatchVulDashboardImpl implements DashboardHandler
{
    /**
     * Shared by all three methods and assigned once in the static initializer below.
     */
    private static Logger logger;
    
    static {
        PatchVulDashboardImpl.logger = Logger.getLogger("PatchManagementLogger");
    }
    
    @Override
    public boolean skipHiddenCardFormation(final Long cardId) {
        // Defaults to false, so outside VMP and PMP editions, or after any exception, the card is
        // built.
        boolean skipCardFormation = false;
        Long vmpSecCardId = -1L;
        Long patchSecCardId = -1L;
        try {
            if (CustomerInfoUtil.isVMPProduct() || CustomerInfoUtil.isPMP()) {
                // Both ids are looked up on every call. A card is hidden only when it matches one
                // of them and Hide_Security_Feeds reads true, compared ignoring case, so TRUE also
                // hides it.
                vmpSecCardId = SMPDashboardUtil.getCardId("security_feed");
                patchSecCardId = SMPDashboardUtil.getCardId("patch_security_feed");
                final String hideSecurityFeeds = PatchUtil.getPatchDBParameter("Hide_Security_Feeds", "false");
                // A null cardId throws here and is caught, leaving the result false.
                if (hideSecurityFeeds.equalsIgnoreCase("true") && (cardId.equals((Object)vmpSecCardId) || cardId.equals((Object)patchSecCardId))) {
                    skipCardFormation = true;
                }
            }
        }
        catch (Exception exp) {
            PatchVulDashboardImpl.logger.log(Level.WARNING, "exception occurred while checking if card formation is to be skipped for cardId : " + cardId, exp);
        }
        return skipCardFormation;
    }
    
    @Override
    public void filterCardBeans(final List<DashCardBean> cardBeans, final String dashboardName) {
        try {
            final List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            final Boolean patchReadRole = roles.contains("PatchMgmt_Read");
            final Boolean vmpReadRole = roles.contains("VulnerabilityMgmt_Read");
            final Boolean reportReadRole = roles.contains("Report_Read");
            int cardBeansSize = cardBeans.size();
            // The first loop runs over this snapshot with the original size, so removing from
            // cardBeans inside it does not shift the indices still to be visited.
            final List<DashCardBean> cardBeanscopy = new ArrayList<DashCardBean>(cardBeans);
            if (dashboardName.equals("patch-home")) {
                for (int i = 0; i < cardBeansSize; ++i) {
                    final DashCardBean cardBean = cardBeanscopy.get(i);
                    // Cards without a title are never removed by title.
                    if (cardBean.getCardTitle() == null) {
                        continue;
                    }
                    // Users with the patch or report read role lose the five system-overview cards
                    // whose titles match these localized messages, ignoring case. remove(Object)
                    // drops the first matching element of cardBeans.
                    if (patchReadRole || reportReadRole) {
                        if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.som.dashboard.xml.lastcontact_status", new Object[0]))) {
                            cardBeans.remove(cardBean);
                        }
                        else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.som.allSoMComputers.os_platform", new Object[0]))) {
                            cardBeans.remove(cardBean);
                        }
                        else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.som.allSoMComputers.liveStatus", new Object[0]))) {
                            cardBeans.remove(cardBean);
                        }
                        else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.som.ds.upgradation_summary", new Object[0]))) {
                            cardBeans.remove(cardBean);
                        }
                        else {
                            if (!cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.som.dashboard.xml.som_ad_status", new Object[0]))) {
                                continue;
                            }
                            cardBeans.remove(cardBean);
                        }
                    }
                }
            }
            // The size is read again because the first loop may have shrunk the list.
            cardBeansSize = cardBeans.size();
            // This pass runs for every dashboard name and indexes the live list directly. That
            // works because the method returns right after its single removal.
            for (int i = 0; i < cardBeansSize; ++i) {
                final DashCardBean cardBean = cardBeans.get(i);
                if (cardBean.getCardTitle() == null) {
                    continue;
                }
                // Only a user with the vulnerability read role and neither the patch nor the
                // report read role loses the first system health summary card. For example, roles
                // [VulnerabilityMgmt_Read] remove it, while adding Report_Read keeps it.
                if (cardBean.getCardTitle().equalsIgnoreCase(com.adventnet.i18n.I18N.getMsg("vmp.dashboard.card.system_health_summary", new Object[0])) && !patchReadRole && vmpReadRole && !reportReadRole) {
                    cardBeans.remove(cardBean);
                    return;
                }
            }
        }
        catch (Exception ex) {
            // The exception is logged, and removals made before the failure stay in
            // effect.
            PatchVulDashboardImpl.logger.log(Level.WARNING, "Exception occurred during removing cards from list of CardBeans as part of role restrictions", ex);
        }
    }
    
    @Override
    public void customizeCardBean(final String dashboardName, final DashCardBean cardBean) {
        // The four layout values start null and are set only when a rule below matches. After the
        // try block each non-null one is written to cardBean, so values assigned before an
        // exception still take effect.
        Long dashboardId = 0L;
        Long displayOrder = null;
        Integer xPos = null;
        Integer yPos = null;
        Integer width = null;
        Long vmpSecDashboardId = -1L;
        final Long cardId = cardBean.getCardId();
        // This check runs outside the try block, so an exception from it reaches the caller
        // instead of being logged.
        final VMPApplicationAddOnHandler vmpApplicationAddonHandler = new VMPApplicationAddOnHandler();
        final Boolean isVulnerabilityEnabled = vmpApplicationAddonHandler.isVulnerabilityEnabled();
        try {
            final List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            final Boolean vmpReadRole = roles.contains("VulnerabilityMgmt_Read");
            final Boolean isReportRead = roles.contains("Report_Read");
            final Boolean patchReadRole = roles.contains("PatchMgmt_Read");
            dashboardId = DCApiFactoryProvider.getUemsDashboardAPI().getDashBoardId(dashboardName);
            // A threat summary card holds a JSON array of sub-items, each keyed by viewName, and
            // which sub-items are kept depends on roles.
            if (cardBean.getViewName().equalsIgnoreCase("res_threat_summary")) {
                final JSONArray cardData = (JSONArray)cardBean.getCardData();
                final JSONArray updatedCardData = new JSONArray();
                for (int i = 0; i < cardData.size(); ++i) {
                    final JSONObject obj = (JSONObject)cardData.get(i);
                    final String cardViewName = (String)obj.get("viewName");
                    // Without the patch read role, only the patch severity sub-item is dropped.
                    // With it, every sub-item is dropped if the vulnerability read role is also
                    // held; otherwise the vuln, mc and webhard summaries are dropped. Example:
                    // patch role only with items [res_vuln_summary, res_patch_severity_summary]
                    // leaves [res_patch_severity_summary].
                    if (!patchReadRole) {
                        if (cardViewName.equalsIgnoreCase("res_patch_severity_summary")) {
                            continue;
                        }
                        updatedCardData.add((Object)obj);
                    }
                    else {
                        if (vmpReadRole || cardViewName.equalsIgnoreCase("res_vuln_summary") || cardViewName.equalsIgnoreCase("res_mc_summary") || cardViewName.equalsIgnoreCase("res_webhard_summary")) {
                            continue;
                        }
                        updatedCardData.add((Object)obj);
                    }
                }
                // An empty result leaves the card's original data in place. This is the outcome
                // when a user holds both the patch and vulnerability read roles.
                if (updatedCardData.size() > 0) {
                    cardBean.setCardData((Object)updatedCardData);
                }
            }
            final String hideSecurityFeeds = PatchUtil.getPatchDBParameter("Hide_Security_Feeds", "false");
            if (hideSecurityFeeds.equalsIgnoreCase("true")) {
                // Outside VMP products vmpSecDashboardId keeps -1, so the smp-vuln block below
                // runs only if dashboardId is also -1.
                if (CustomerInfoUtil.isVMPProduct()) {
                    vmpSecDashboardId = SMPDashboardUtil.getDashBoardId("smp-vuln");
                }
                final Long patchSecDashboardId = SMPDashboardUtil.getDashBoardId("patch-home");
                if (dashboardId.equals((Object)patchSecDashboardId)) {
                    final Long sevCountsCardId = SMPDashboardUtil.getCardId("severity_counts");
                    final Long vulpatchCardId = SMPDashboardUtil.getCardId("top20vulnerablepatch_ember");
                    final Long patchSymOsCardId = SMPDashboardUtil.getCardId("systems_by_os");
                    final Long winSymByVerCardId = SMPDashboardUtil.getCardId("windows10_systems_by_version");
                    final Long missPatchRelTimeCardId = SMPDashboardUtil.getCardId("missing_patches_by_released_time_matrix");
                    final Long missPatchAppTimeCardId = SMPDashboardUtil.getCardId("missing_patches_by_approval_time_matrix");
                    // On patch-home the severity counts card moves to (8, 3). The top vulnerable
                    // patch, OS and Windows 10 version cards move to row 13 at columns 0, 4 and 8.
                    // Both missing patch matrices move to row 23 with x unchanged, and any other
                    // card keeps null, meaning no change.
                    xPos = (cardId.equals((Object)sevCountsCardId) ? Integer.valueOf(8) : (cardId.equals((Object)vulpatchCardId) ? Integer.valueOf(0) : (cardId.equals((Object)patchSymOsCardId) ? Integer.valueOf(4) : (cardId.equals((Object)winSymByVerCardId) ? Integer.valueOf(8) : xPos))));
                    yPos = (cardId.equals((Object)sevCountsCardId) ? Integer.valueOf(3) : ((cardId.equals((Object)vulpatchCardId) || cardId.equals((Object)patchSymOsCardId) || cardId.equals((Object)winSymByVerCardId)) ? Integer.valueOf(13) : ((cardId.equals((Object)missPatchRelTimeCardId) || cardId.equals((Object)missPatchAppTimeCardId)) ? Integer.valueOf(23) : yPos)));
                }
                if (dashboardId.equals((Object)vmpSecDashboardId)) {
                    final Long vulTrenCardId = SMPDashboardUtil.getCardId("vulnerable_trends");
                    final Long topVulProdCardId = SMPDashboardUtil.getCardId("top_vuln_and_prod");
                    final Long riskySwCardId = SMPDashboardUtil.getCardId("risky_sws");
                    // On smp-vuln the three cards get width 4 at columns 0, 4 and 8. Top
                    // vulnerable products and risky software also move to row 13 with display
                    // order 9 and 10, while vulnerable trends keeps its row and order.
                    displayOrder = (cardId.equals((Object)topVulProdCardId) ? Long.valueOf(9L) : (cardId.equals((Object)riskySwCardId) ? Long.valueOf(10L) : displayOrder));
                    xPos = (cardId.equals((Object)vulTrenCardId) ? Integer.valueOf(0) : (cardId.equals((Object)topVulProdCardId) ? Integer.valueOf(4) : (cardId.equals((Object)riskySwCardId) ? Integer.valueOf(8) : xPos)));
                    yPos = ((cardId.equals((Object)topVulProdCardId) || cardId.equals((Object)riskySwCardId)) ? Integer.valueOf(13) : yPos);
                    width = (cardId.equals((Object)vulTrenCardId) ? Integer.valueOf(4) : (cardId.equals((Object)topVulProdCardId) ? Integer.valueOf(4) : (cardId.equals((Object)riskySwCardId) ? Integer.valueOf(4) : width)));
                }
            }
            // Each rule here applies only to a user with the vulnerability read role and neither
            // the patch nor the report read role. Its values override any set by the security feed
            // rules above, and a null title throws and is caught, keeping values already assigned.
            if (isVulnerabilityEnabled != null && isVulnerabilityEnabled) {
                if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.common.VULNERABLE_SYSTEMS", new Object[0]))) {
                    if (!patchReadRole && vmpReadRole && !isReportRead) {
                        xPos = 0;
                        yPos = 20;
                        displayOrder = 10L;
                    }
                }
                // This chain starts with a separate if, so it is still checked after the
                // vulnerable systems card matched above.
                if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("vmp.patch.deployment_failed_systems", new Object[0]))) {
                    if (!patchReadRole && vmpReadRole && !isReportRead) {
                        xPos = 9;
                        yPos = 3;
                    }
                }
                else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("vmp.dashboard.card.resScanFailCount", new Object[0]))) {
                    if (!patchReadRole && vmpReadRole && !isReportRead) {
                        xPos = 3;
                        yPos = 3;
                    }
                }
                else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("vmp.dashboard.card.computer_by_os", new Object[0]))) {
                    if (!patchReadRole && vmpReadRole && !isReportRead) {
                        xPos = 6;
                        yPos = 3;
                    }
                }
                else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.som.dashboard.xml.lastcontact_status", new Object[0]))) {
                    if (!patchReadRole && vmpReadRole && !isReportRead) {
                        xPos = 0;
                        yPos = 11;
                        displayOrder = 8L;
                    }
                }
                else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.patch.graph.windows10_computers", new Object[0]))) {
                    if (!patchReadRole && vmpReadRole && !isReportRead) {
                        xPos = 6;
                        yPos = 11;
                        displayOrder = 9L;
                    }
                }
                else if (cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("vmp.mc.deployment_failed_system", new Object[0])) && !patchReadRole && vmpReadRole && !isReportRead) {
                    xPos = 0;
                    yPos = 3;
                }
            }
        }
        catch (Exception exp) {
            PatchVulDashboardImpl.logger.log(Level.WARNING, "exception occurred during repositioning and resizing card", exp);
        }
        if (xPos != null) {
            cardBean.setxPos((int)xPos);
        }
        if (yPos != null) {
            cardBean.setyPos((int)yPos);
        }
        if (width != null) {
            cardBean.setWidth((int)width);
        }
        if (displayOrder != null) {
            // The Long order is converted through its decimal string to the int the bean takes, so
            // 10L becomes 10.
            cardBean.setDisplayOrder(Integer.parseInt(displayOrder.toString()));
        }
    }
}
