/*
 * Decides whether a user may deploy with a deployment policy by querying UserToDeployTemplateRel
 * for a live row of the policy and customer, narrowed to the user's and the system user's rows
 * when the user is restricted. Two entry points work out the restriction differently: isAccessible
 * from a DC user id through DMUserHandler's login roles, and isDeploymentPolicyAccessible from a
 * DCUser's own roles. Both share the private query. getInstance hands out one lazily created
 * instance.
 */
package com.me.ecp.deployment_policy.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Whether a user may deploy with a deployment policy: the policy must be a live one of the customer, and a
 * user restricted to their own tasks (RESTRICT_USER_TASKS without Common_Write) may use only their own
 * policies and the system user's.
 */
public class DeploymentPolicyAuthorizationUtil {

    private static final Logger LOGGER = Logger.getLogger("DeploymentPolicyLogger");
    private static DeploymentPolicyAuthorizationUtil util = null;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized DeploymentPolicyAuthorizationUtil getInstance() {
        if (util == null) {
            util = new DeploymentPolicyAuthorizationUtil();
        }
        return util;
    }

    /** Whether the user (DC user id) may deploy with the policy. */
    public boolean isAccessible(Long templateId, Long customerId, Long userId) {
        // A user id with no login id is treated as unrestricted. Restriction needs both
        // conditions: a user with RESTRICT_USER_TASKS and Common_Write is not restricted, and
        // neither is one without RESTRICT_USER_TASKS.
        Long loginId = DMUserHandler.getLoginIdForUserId(userId);
        boolean restricted = loginId != null && !DMUserHandler.isUserInRole(loginId, "Common_Write") && DMUserHandler.isUserInRole(loginId, "RESTRICT_USER_TASKS");
        return isAccessible(templateId, customerId, userId, restricted);
    }

    private boolean isAccessible(Long templateId, Long customerId, Long userId, boolean ownOrSystemOnly) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UserToDeployTemplateRel", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE"), Boolean.TRUE, QueryConstants.EQUAL));
            if (ownOrSystemOnly) {
                Long systemUserId = DMUserHandler.getUserID("DC-SYSTEM-USER");
                // The IN list admits the user's own rows and the system user's, such as the
                // default policy each customer is given.
                criteria = criteria.and(new Criteria(Column.getColumn("UserToDeployTemplateRel", "DC_USER_ID"), new Long[]{userId, systemUserId}, QueryConstants.IN));
            }
            // Any one matching owner row grants access.
            return !SyMUtil.getPersistence().get("UserToDeployTemplateRel", criteria).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to check access to deployment policy " + templateId, ex);
            // A failed query denies access.
            return false;
        }
    }

    /** Refuses (UAC_UNAUTHORIZED) a policy the user may not deploy with. */
    public void isDeploymentPolicyAccessible(Long templateId, Long customerId, DCUser dcUser) throws DCAPIException {
        // Same rule as the id-based check, but the roles come from the DCUser itself, with no
        // login lookup.
        boolean restricted = !dcUser.isUserInRole("Common_Write") && dcUser.isUserInRole("RESTRICT_USER_TASKS");
        if (!isAccessible(templateId, customerId, dcUser.getUserID(), restricted)) {
            LOGGER.log(Level.INFO, "Deployment policy {0} refused to user {1} of customer {2}", new Object[]{templateId, dcUser.getUserID(), customerId});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.admin.apiexplorer_accessdenied", new String[]{});
        }
    }
}
