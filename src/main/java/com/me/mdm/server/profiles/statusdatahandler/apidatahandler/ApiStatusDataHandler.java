/*
 * Counts a customer's mobile-managed profiles of chosen types, and how many of them are in the
 * trash, for a profile status API. getInstance picks a concrete handler from a profile type code.
 * getProfileStatus then works through fixed steps: getSelectQuery builds the joined base query in
 * the shared selectQuery field, setCriteria filters it by the subclass's getProfileType list, two
 * count columns are added, and setProfileStatus runs the query and copies the counts into a new
 * model. Subclasses that override a step must leave selectQuery set for the steps after it.
 */
package com.me.mdm.server.profiles.statusdatahandler.apidatahandler;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.management.ManagementConstants;
import com.me.mdm.server.profiles.api.model.ProfileStatusModel;
import com.me.mdm.server.tracker.MDMTrackerUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ApiStatusDataHandler {

    protected static final String PROFILE_COUNT = "PROFILE_COUNT";
    protected static final String PROFILE_TRASH_COUNT = "PROFILE_TRASH_COUNT";
    protected static Logger logger = Logger.getLogger("MDMConfigLogger");
    /**
     * Built anew by getSelectQuery on each getProfileStatus call, then changed in place by
     * setCriteria and the count columns. It stays null until then, and setProfileStatus rejects
     * that.
     */
    protected SelectQuery selectQuery = null;
    /**
     * These hold the last counts read. If the query returns no row they keep their earlier values,
     * which are 0 on a fresh instance.
     */
    protected int trashCount = 0;
    protected int count = 0;

    /**
     * Returns a new handler on each call, so the query and count fields are not shared between
     * calls. Several codes map to one handler; for example, 1 and 10 both give
     * ApiProfileStatusDataHandler. Any code without a case throws APIHTTPException COM0008.
     */
    public static ApiStatusDataHandler getInstance(Integer profileType) {
        ApiStatusDataHandler apiStatusDataHandler = null;
        switch (profileType) {
            case 1:
            case 10:
                apiStatusDataHandler = new ApiProfileStatusDataHandler();
                break;
            case 2:
                apiStatusDataHandler = new ApiAppDataHandler();
                break;
            case 3:
            case 7:
                apiStatusDataHandler = new ApiOSUpdateProfileDataHandler();
                break;
            case 4:
                apiStatusDataHandler = new ApiAppBlacklistProfileDataHandler();
                break;
            case 5:
                apiStatusDataHandler = new ApiCompliancePolicyDataHandler();
                break;
            case 8:
                apiStatusDataHandler = new ApiTelecomExpenseDataHandler();
                break;
            case 9:
                apiStatusDataHandler = new ApiAnnouncementDataHandler();
                break;
            default:
                throw new APIHTTPException("COM0008", profileType);
        }
        return apiStatusDataHandler;
    }

    public ProfileStatusModel getProfileStatus(ProfileStatusModel profileStatusModel) {
        try {
            // Must run before setCriteria, which sets its filter on the query this call creates.
            getSelectQuery(profileStatusModel);
            setCriteria(profileStatusModel);

            new MDMTrackerUtil();
            Criteria trashedProf = new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), true, QueryConstants.EQUAL);
            // The case yields 1 only for rows whose IS_MOVED_TO_TRASH is true, so the helper's
            // column counts trashed profiles. PROFILE_COUNT counts every matching profile.
            CaseExpression caseExp = new CaseExpression(PROFILE_TRASH_COUNT);
            caseExp.addWhen(trashedProf, 1);
            selectQuery.addSelectColumn(MDMTrackerUtil.getCountCaseExpressionColumn(caseExp, 4, PROFILE_TRASH_COUNT));

            Column profileIDColumn = new Column("Profile", "PROFILE_ID");
            Column profilesCount = profileIDColumn.count();
            profilesCount.setColumnAlias(PROFILE_COUNT);
            selectQuery.addSelectColumn(profilesCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting profileType values of profile", e);
            throw new APIHTTPException("COM0004");
        }
        return setProfileStatus(profileStatusModel);
    }

    protected SelectQuery getSelectQuery(ProfileStatusModel profileStatusModel) {
        selectQuery = new SelectQueryImpl(new Table("Profile"));
        selectQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Profile", "ProfileToManagement", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ProfileToManagement", "ManagementModel", new String[]{"MANAGEMENT_ID"}, new String[]{"MANAGEMENT_ID"}, Join.INNER_JOIN));
        return selectQuery;
    }

    protected SelectQuery setCriteria(ProfileStatusModel profileStatusModel) {
        // Matches any type in the subclass's list; for example, a list of [3, 7] keeps profiles of
        // either type.
        Criteria profCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), getProfileType().toArray(), QueryConstants.IN);
        Criteria PCCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), profileStatusModel.getCustomerId(), QueryConstants.EQUAL);
        Criteria MDCriteria = new Criteria(Column.getColumn("ManagementModel", "MANAGEMENT_IDENTIFIER"), ManagementConstants.Types.MOBILE_MGMT, QueryConstants.EQUAL);
        // A row must meet all three conditions: its type is listed, it belongs to the model's
        // customer, and it is under mobile management. This replaces any criteria already on the
        // query.
        selectQuery.setCriteria(profCriteria.and(PCCriteria).and(MDCriteria));
        return selectQuery;
    }

    protected abstract List<Integer> getProfileType();

    protected ProfileStatusModel setProfileStatus(ProfileStatusModel profileStatusModel) {
        // Only the two counts are set on a fresh model. The incoming model is used only by
        // setCriteria for its customer ID.
        ProfileStatusModel result = new ProfileStatusModel();
        try {
            if (selectQuery == null) {
                throw new APIHTTPException("COM0004");
            }
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            // The aggregate query has no grouping, so only its first row is read.
            if (ds.next()) {
                trashCount = (Integer) ds.getValue(PROFILE_TRASH_COUNT);
                count = (Integer) ds.getValue(PROFILE_COUNT);
            }
            result.setProfileCount(count);
            result.setTrashProfileCount(trashCount);
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting profileType values of profile Table", e);
            throw new APIHTTPException("COM0004");
        }
    }
}
