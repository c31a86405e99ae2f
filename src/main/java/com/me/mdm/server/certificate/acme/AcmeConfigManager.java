/*
 * Runs the create, modify and delete operations for ACME templates, each inside one user
 * transaction, so the DAO write, the mapping change or profile republish, and the audit event
 * commit together. Any exception triggers a rollback and is reported as APIHTTPException with code
 * COM0004, even when the rollback itself fails, so callers see a single error code whatever went
 * wrong.
 */
package com.me.mdm.server.certificate.acme;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.config.ProfileCertificateUtil;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.profiles.ProfilePayloadOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.transaction.SystemException;

import org.json.JSONArray;

public class AcmeConfigManager {

    private AcmeConfigManager() {

    }

    /**
     * Passing null as the id forces the DAO's insert branch. The server mapping is added right
     * after, in the same transaction, because getAcmeConfigDo's inner joins hide a template that
     * has no mapping.
     */
    protected static long addAcmeConfig(long serverId, AcmeConfig acmeConfig) {
        try {
            SyMUtil.getUserTransaction().begin();
            long acmeConfigId = AcmeConfigDAO.addOrUpdateAcmeConfig(null, acmeConfig.getCustomerId(), acmeConfig);
            ProfileCertificateUtil.getInstance().addServerToTemplateMapping(serverId, acmeConfigId);
            // The audit event records the template name under the logged-in user. It runs before
            // commit, so an exception from logging also rolls the insert back.
            auditAcmeConfigEvent(72433, acmeConfig.getLogInId(),
                    "mdm.mgmt.acme.template_added", acmeConfig.getAcmeConfigName(), acmeConfig.getCustomerId());
            SyMUtil.getUserTransaction().commit();
            return acmeConfigId;
        } catch (Exception e) {
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (SystemException | IllegalStateException ex) {
                throw new APIHTTPException("COM0004");
            }
            throw new APIHTTPException("COM0004");
        }
    }

    protected static void modifyAcmeConfig(long acmeConfigId, AcmeConfig acmeConfig) {
        try {
            SyMUtil.getUserTransaction().begin();
            AcmeConfigDAO.addOrUpdateAcmeConfig(acmeConfigId, acmeConfig.getCustomerId(), acmeConfig);
            // Runs after the update in the same transaction, so an exception from republishing
            // reaches the catch and rolls the update back.
            republishProfilesContainingThisAcmeConfig(acmeConfig.getCustomerId(), acmeConfig.getUserId(), acmeConfigId, acmeConfig);
            auditAcmeConfigEvent(72434, acmeConfig.getLogInId(),
                    "mdm.mgmt.acme.template_modified", acmeConfig.getAcmeConfigName(), acmeConfig.getCustomerId());
            SyMUtil.getUserTransaction().commit();
        } catch (Exception e) {
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (SystemException | IllegalStateException ex) {
                throw new APIHTTPException("COM0004");
            }
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * templatesArr holds the template ids to detach from serverId. It is converted to a list,
     * which feeds both the IN criteria of the mapping delete and the name lookup for the audit
     * remark. reDistribute is passed straight through to deleteCredentials.
     */
    protected static void deleteAcmeConfig(long serverId, JSONArray templatesArr, long customerId,
                                           long userId, long loginId, boolean reDistribute) {
        try {
            SyMUtil.getUserTransaction().begin();
            ProfileCertificateUtil.getInstance().deleteCredentials(templatesArr, customerId, userId, reDistribute);
            List<Object> templateList = JSONUtil.convertJSONArrayToList(templatesArr);
            deleteAcmeServerToTemplateMapping(serverId, customerId, templateList);
            String acmeConfigName = ProfileCertificateUtil.getInstance().getAcmeTemplateNames(templateList, customerId);
            auditAcmeConfigEvent(72435, loginId,
                    "mdm.mgmt.acme.template_deleted", acmeConfigName, customerId);
            SyMUtil.getUserTransaction().commit();
        } catch (Exception e) {
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (SystemException | IllegalStateException ex) {
                throw new APIHTTPException("COM0004");
            }
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Wraps the single template id in a list, because rePublishPayloadProfiles takes a list of
     * ids. The template's isProfileRedistributionNeeded value is passed as pushToDevices, and
     * orgId receives the customer id.
     */
    private static void republishProfilesContainingThisAcmeConfig(long orgId, long userId, long modifiedAcmeConfigId, AcmeConfig acmeConfig) throws Exception {
        List<Long> modifiedId = new ArrayList<>();
        modifiedId.add(modifiedAcmeConfigId);
        boolean pushToDevices = acmeConfig.isProfileRedistributionNeeded();
        new ProfilePayloadOperator(ProfileCertificateUtil.getInstance().certificatesMapptedTableList, ProfileCertificateUtil.getInstance().unConfigureMap)
                .rePublishPayloadProfiles(modifiedId, orgId, userId, pushToDevices, true);
    }

    private static void auditAcmeConfigEvent(int eventId, long loginId, String remarksKey, String acmeConfigName,
                                             long orgId) {
        // The template name is the only remark argument, and the event is stamped with the current
        // time.
        MDMEventLogHandler.getInstance().addEvent(eventId, DMUserHandler.getDCUser(loginId),
                remarksKey, Collections.singletonList(acmeConfigName), orgId, System.currentTimeMillis());
    }

    /**
     * Deletes the mapping rows of serverId whose template id is in templateList. The join to
     * SCEPServers adds the customer check, so a server belonging to another customer deletes
     * nothing.
     */
    private static void deleteAcmeServerToTemplateMapping(long serverId, long customerId, List<Object> templateList) throws DataAccessException {
        DeleteQuery dQuery = new DeleteQueryImpl("SCEPServerToTemplate");
        dQuery.addJoin(new Join("SCEPServerToTemplate", "SCEPServers",
                new String[]{"SCEP_SERVER_ID"}, new String[]{"SERVER_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("SCEPServerToTemplate", "SCEP_SERVER_ID"), serverId, QueryConstants.EQUAL);
        Criteria templateCriteria = new Criteria(Column.getColumn("SCEPServerToTemplate", "SCEP_CONFIG_ID"),
                templateList.toArray(), QueryConstants.IN);
        Criteria customerCriteria = new Criteria(Column.getColumn("SCEPServers", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

        dQuery.setCriteria(criteria.and(templateCriteria).and(customerCriteria));
        SyMUtil.getPersistenceLite().delete(dQuery);
    }
}
