package com.me.galderel.server.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.security.util.SecurityUtil;

import java.util.Iterator;

/**
 * How far the agents and distribution servers have followed the server to the version that authenticates them.
 */
public class AgentMstAccessUtil {

    /**
     * When the last upgrade pack was installed: the detection time of the newest build in DCServerBuildHistory;
     * null when no build is recorded.
     */
    public static Long getAuthPPMInstallationTime() throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("DCServerBuildHistory"));
        query.addSelectColumn(Column.getColumn("DCServerBuildHistory", "*"));
        query.addSortColumn(new SortColumn("DCServerBuildHistory", "BUILD_NUMBER", false));
        query.setRange(new Range(0, 1));
        DataObject dobj = DataAccess.get(query);
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Object detectedAt = dobj.getFirstRow("DCServerBuildHistory").get("BUILD_DETECTED_AT");
        return detectedAt == null ? null : ((Number) detectedAt).longValue();
    }

    /** The managed agents whose version is below the one that authenticates them (none counts as 0). */
    public static int getNonUpgradedAgentsCount() throws Exception {
        Integer count = SecurityUtil.getNonUpgradedAgentsCount();
        return count == null ? 0 : count;
    }

    /**
     * The distribution servers whose version is below the server's distribution server version (server parameter
     * ds_version); servers with no version ("--" or empty) are not counted, nor any when ds_version is unset.
     */
    public static int getNonUpgradedDistributionServersCount() throws Exception {
        String dsVersion = SyMUtil.getServerParameter("ds_version");
        if (dsVersion == null || dsVersion.trim().isEmpty()) {
            return 0;
        }
        DataObject dobj = SyMUtil.getPersistence().get("DisServerDetails", (Criteria) null);
        int count = 0;
        Iterator rows = dobj.getRows("DisServerDetails");
        while (rows.hasNext()) {
            String version = (String) ((Row) rows.next()).get("DS_VERSION");
            if (version != null && !version.trim().isEmpty() && !"--".equals(version.trim()) && compareVersions(version.trim(), dsVersion.trim()) < 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows the home page messages of the agents and distribution servers that are not yet at the
     * version that authenticates them: while days of the authentication period are left,
     * AGENT_AUTH_NOT_UPGRADED and DS_AUTH_NOT_UPGRADED, afterwards AGENT_UPGRADE_BELOW_VERSION and
     * DS_UPGRADE_BELOW_VERSION. The messages of what is all upgraded are hidden.
     */
    public static void handleAgentServerAuthenticationMessage() throws Exception {
        boolean inAuthPeriod = Integer.parseInt(com.me.dc.server.factory.DCApiFactoryProvider.getDCUtilAccessAPI().getDaysToGoAuthenticated()) > 0;
        showUpgradeMessage(getNonUpgradedAgentsCount() > 0, inAuthPeriod, "AGENT_AUTH_NOT_UPGRADED", "AGENT_UPGRADE_BELOW_VERSION");
        showUpgradeMessage(getNonUpgradedDistributionServersCount() > 0, inAuthPeriod, "DS_AUTH_NOT_UPGRADED", "DS_UPGRADE_BELOW_VERSION");
    }

    private static void showUpgradeMessage(boolean notUpgraded, boolean inAuthPeriod, String authMessage, String belowVersionMessage) {
        com.adventnet.sym.webclient.message.MessageProvider messageProvider = com.adventnet.sym.webclient.message.MessageProvider.getInstance();
        if (notUpgraded && inAuthPeriod) {
            messageProvider.unhideMessage(authMessage);
        } else {
            messageProvider.hideMessage(authMessage);
        }
        if (notUpgraded && !inAuthPeriod) {
            messageProvider.unhideMessage(belowVersionMessage);
        } else {
            messageProvider.hideMessage(belowVersionMessage);
        }
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            String a = i < firstParts.length ? firstParts[i] : "0";
            String b = i < secondParts.length ? secondParts[i] : "0";
            int result;
            try {
                result = Long.compare(Long.parseLong(a), Long.parseLong(b));
            } catch (NumberFormatException ex) {
                result = a.compareTo(b);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
