package com.me.mdm.server.profiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks on a customer's profiles shared by the profile API services.
 */
public class ProfileFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * Refuses (COM0008, not found) a profile id that is not one of the customer's profiles.
     */
    public void validateIfProfileExists(Long profileId, Long customerId) throws APIHTTPException {
        boolean exists;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
            query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            exists = !DataAccess.get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating profile " + profileId, ex);
            throw new APIHTTPException("COM0004");
        }
        if (!exists) {
            throw new APIHTTPException("COM0008", new Object[]{"profile_id - " + profileId});
        }
    }
}
