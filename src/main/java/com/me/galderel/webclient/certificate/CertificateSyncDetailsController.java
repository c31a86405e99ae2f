/*
 * Builds the filter for the certificate sync status views from up to three AND-joined conditions.
 * The first is a status condition chosen by the view's unique id. The second is a customer
 * condition, added when a current customer id exists. The third is a sync-status condition taken
 * from a request parameter. Each part is added only when present, so the combined criteria starts
 * null and may stay null. Any exception is logged with the customer id, and the query is then left
 * without this method's criteria.
 */
package com.me.galderel.webclient.certificate;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CertificateSyncDetailsController extends DCViewRetrieverAction {

    private static Logger logger = Logger.getLogger("SecurityLogger");

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        Long customerId = null;
        Criteria criteria = null;
        try {
            HttpServletRequest request = viewCtx.getRequest();

            // comparators: 0 = equal, 8 = in
            if (viewCtx.getUniqueId().equalsIgnoreCase(CertificateSyncDetailsViewConstants.CERTIFICATE_SYNC_STATUS_VIEW)) {
                // View ids are compared case-insensitively; an id that matches none of the three
                // views leaves criteria null here.
                Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);
                criteria = managedCriteria;
            } else if (viewCtx.getUniqueId().equalsIgnoreCase(CertificateSyncDetailsViewConstants.SDPCERTIFICATE_SYNC_STATUS_VIEW)) {
                // The IN comparator with an array matches a row whose status is any listed value,
                // here 65 or 66.
                Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer[]{65, 66}, QueryConstants.IN);
                criteria = managedCriteria;
            } else if (viewCtx.getUniqueId().equalsIgnoreCase(CertificateSyncDetailsViewConstants.DSCERTIFICATE_SYNC_STATUS_VIEW)) {
                Criteria managedCriteria = new Criteria(Column.getColumn("DisServerDetails", "DS_STATUS"), new Integer[]{21, 22}, QueryConstants.IN);
                criteria = managedCriteria;
            }

            customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerId != null) {
                Criteria customerID = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                // The customer condition joins any view condition, or stands alone when no view id
                // matched.
                criteria = (criteria != null) ? criteria.and(customerID) : customerID;
            }
            String syncStatus = request.getParameter(CertificateSyncDetailsViewConstants.syncStatus);
            int syncValue = -1;
            // A missing parameter becomes an empty string, because switching on a null String
            // would throw. The lowercased value is what the case labels are compared against.
            syncStatus = (syncStatus != null) ? syncStatus.toLowerCase() : "";
            switch (syncStatus) {
                case CertificateSyncDetailsViewConstants.succeeded:
                    syncValue = 2;
                    break;
                case CertificateSyncDetailsViewConstants.failed:
                    syncValue = 1;
                    break;
                case CertificateSyncDetailsViewConstants.yettoapply:
                    syncValue = 0;
                    break;
            }
            if (syncValue == 0) {
                // Yet to apply (0) uses an IN list holding both 0 and null, unlike the
                // single-value EQUAL used for 1 and 2.
                Criteria syncCriteria = new Criteria(Column.getColumn("CertificateSyncDetails", "SYNC_STATUS"), new Integer[]{0, null}, QueryConstants.IN);
                criteria = (criteria != null) ? criteria.and(syncCriteria) : syncCriteria;
            } else if (syncValue != -1) {
                Criteria syncCriteria = new Criteria(Column.getColumn("CertificateSyncDetails", "SYNC_STATUS"), syncValue, QueryConstants.EQUAL);
                criteria = (criteria != null) ? criteria.and(syncCriteria) : syncCriteria;
            } else {
                // An absent or unknown status adds no sync filter and is only logged; a missing
                // parameter logs an empty value.
                logger.log(Level.INFO, "syncStatus can't be {0}", syncStatus);
            }
            // The criteria replaces any the query had; it is null when no view, customer or status
            // condition applied.
            selectQuery.setCriteria(criteria);
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception occured while setting criteria CertificateSyncDetails page CustomerId--> {0}, {1}", new Object[]{customerId, ex});
        }
    }
}
