package com.adventnet.sym.webclient.mdm.enroll;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.adventnet.sym.webclient.mdm.MDMHttpServletRequestUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller of the pending enrollment requests view: the view's DeviceEnrollmentRequest rows
 * still waiting for their device (REQUEST_STATUS 1) of the current customer (the requested user's
 * Resource, joined as UserResource), narrowed by the template type of the request's templateType
 * parameter (EnrollmentTemplate.TEMPLATE_TYPE through EnrollmentTemplateToRequest).
 */
public class PendingRequestMetaViewController extends MDMEmberTableRetrieverAction {

    private final Logger logger = Logger.getLogger("MDMEnrollment");

    /** DeviceEnrollmentRequest.REQUEST_STATUS of a request not yet used by its device. */
    private static final int PENDING = 1;

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS"), PENDING, QueryConstants.EQUAL);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerId != null) {
                selectQuery.addJoin(new Join("DeviceEnrollmentRequest", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, null, "UserResource", Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            Criteria templateCriteria = getTemplateTypeCriteria(request);
            if (templateCriteria != null) {
                selectQuery.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentTemplateToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(templateCriteria);
            }
            selectQuery.setCriteria(selectQuery.getCriteria() == null ? criteria : selectQuery.getCriteria().and(criteria));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting the pending request criteria", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * The requests of the template type of the request's templateType parameter; null (every
     * request) when it is -1 or missing.
     */
    protected Criteria getTemplateTypeCriteria(HttpServletRequest request) throws Exception {
        Integer templateType = MDMHttpServletRequestUtil.getIntParam(request, "templateType");
        if (templateType.equals(-1)) {
            return null;
        }
        return new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL);
    }
}
