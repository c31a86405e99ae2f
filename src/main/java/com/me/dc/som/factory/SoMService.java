/*
 * Declares, without implementing, what a scope of management service offers: actions on resources
 * for a login, summary cards and their layout, licence and alert state, notice mail properties,
 * agent onboarding and end-of-support reports. Implementations are reached through this type, and
 * several methods pass checked exceptions on to the caller.
 */
package com.me.dc.som.factory;

import com.adventnet.ds.query.QueryConstructionException;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpSession;

/**
 * The scope of management API: computers, agents, remote offices and their actions.
 */
public interface SoMService {

    /**
     * Needs the login ID, the caller's role names and the customer, and reports failures as
     * DCAPIException.
     */
    List<Map<String, Object>> getResourceActions(Long currentLoginID, List<String> roles, Long customerID) throws DCAPIException;

    boolean isSoMDefined();

    Map getSoMSummaryCards();

    boolean updateSummaryCardPositions(Map cardIDPositions);

    Map getInstallSummaryCard(Long customerID);

    Map getSoMUnificationAlertsStatus();

    Map updateSoMUnificationAlertsStatus(Map alertsStatus);

    Map getLicenseStatus(Long customerId) throws DCAPIException;

    Properties getWaitingMailProperties(Properties properties, Long customerId);

    /**
     * Takes the properties to fill together with the approval details and returns a Properties
     * object.
     */
    Properties getApprovedMailProperties(Properties properties, Long customerId, boolean isSendAsUrl, int approvedCount, String link);

    Map getAgentOnboardSummary(HttpSession session, Map headerMap, boolean isAgentDataRequired) throws DCAPIException;

    /**
     * Declares SQLException and QueryConstructionException rather than DCAPIException, so query
     * failures reach the caller as they are.
     */
    Map getEndOfSupportOSStatus(DCUser user, Long customerID) throws SQLException, QueryConstructionException;

    Map<String, Object> updateEOSReportStatus(Map eosPoPUpshown, DCUser user, Long customerID);
}
