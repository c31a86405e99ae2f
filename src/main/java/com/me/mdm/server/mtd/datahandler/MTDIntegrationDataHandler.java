/*
 * Stores and reads per-customer mobile threat defense integration records in the MTDIntegration
 * table, and leaves device risk and agent status lookups to subclasses. Every read builds its
 * query through getMTDIntegrationQuery, which joins the creating and last-modifying AaaUser rows.
 * Every result is copied into an MTDIntegrationModel by getMTDIntegrationModel. Callers get a
 * handler from getInstance with a TYPE, then add or update, fetch, check or remove the record
 * matching a customer and a type code. The single-device status methods wrap the abstract
 * list-based ones that subclasses implement.
 */
package com.me.mdm.server.mtd.datahandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.mtd.api.model.IntegrationDetails;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;
import com.me.mdm.server.user.model.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MTDIntegrationDataHandler {
    /**
     * Holds the handler most recently built by getInstance; it is overwritten on every call rather
     * than reused.
     */
    private static MTDIntegrationDataHandler mtdIntegrationDataHandler = null;
    /**
     * Only these two strings are accepted as STATUS values on update, and ACTIVE is the status
     * given to every newly inserted row.
     */
    public static final String ACTIVE = "ACTIVE";
    public static final String DISABLE = "DISABLED";
    private static Logger logger = Logger.getLogger("MTDLogger");

    /**
     * Looks up the customer's row by CUSTOMER_ID and the CHECKPOINT type code. With no match it
     * inserts a full row marked ACTIVE; otherwise it overwrites the audit columns and only those
     * fields the model supplies with usable values. Both paths are written by one persistence
     * update, and the stored row is copied back into the same model, which is returned. A
     * DataAccessException is logged and rethrown.
     */
    public MTDIntegrationModel addOrUpdateMtdIntegration(MTDIntegrationModel mtdIntegration) throws Exception {
        try {
            Criteria mtdIntegCriteria = new Criteria(Column.getColumn("MTDIntegration", "CUSTOMER_ID"), mtdIntegration.getCustomerId(), QueryConstants.EQUAL);
            mtdIntegCriteria = MDMDBUtil.andCriteria(mtdIntegCriteria, new Criteria(Column.getColumn("MTDIntegration", "TYPE"), MTDIntegrationModel.TYPE.CHECKPOINT.getCode(), QueryConstants.EQUAL));
            DataObject mtdObject = MDMUtil.getPersistence().get(getMTDIntegrationQuery(mtdIntegCriteria));
            // One timestamp is taken, so on insert CREATED_TIME and LAST_MODIFIED_TIME are equal.
            Long currentTime = System.currentTimeMillis();
            if(mtdObject.isEmpty()) {
                Row mtdIntegRow = new Row("MTDIntegration");
                mtdIntegRow.set("NAME",mtdIntegration.getName());
                mtdIntegRow.set("CUSTOMER_ID",mtdIntegration.getCustomerId());
                mtdIntegRow.set("LAST_SYNC_TIME",mtdIntegration.getSyncTime());
                mtdIntegRow.set("CREATED_BY",mtdIntegration.getUserId());
                mtdIntegRow.set("LAST_MODIFIED_BY",mtdIntegration.getUserId());
                mtdIntegRow.set("CREATED_TIME",currentTime);
                mtdIntegRow.set("LAST_MODIFIED_TIME",currentTime);
                mtdIntegRow.set("TYPE",mtdIntegration.getType().getCode());
                mtdIntegRow.set("STATUS",ACTIVE);
                mtdObject.addRow(mtdIntegRow);
            }else{
                Row mtdIntegRow=mtdObject.getRow("MTDIntegration");
                mtdIntegRow.set("LAST_MODIFIED_BY",mtdIntegration.getUserId());
                mtdIntegRow.set("LAST_MODIFIED_TIME",currentTime);
                // A null or empty name keeps the stored name.
                if(mtdIntegration.getName()!=null && !mtdIntegration.getName().isEmpty()) {
                    mtdIntegRow.set("NAME", mtdIntegration.getName());
                }
                // Null, zero or negative sync times leave LAST_SYNC_TIME unchanged; for example 0
                // is skipped while 1700 is written.
                if (mtdIntegration.getSyncTime() != null && mtdIntegration.getSyncTime() > 0) {
                    mtdIntegRow.set("LAST_SYNC_TIME", mtdIntegration.getSyncTime());
                }
                // A status is written only if it is exactly ACTIVE or DISABLED; any other string,
                // such as lowercase active, is ignored without error.
                if(mtdIntegration.getStatus()!=null && Arrays.asList(new String[]{ACTIVE,DISABLE}).contains(mtdIntegration.getStatus())){
                    mtdIntegRow.set("STATUS", mtdIntegration.getStatus());
                }
                mtdObject.updateRow(mtdIntegRow);
            }
            // The DataObject returned by update replaces the local one, so values such as
            // MTD_INTEGRATION_ID are read from what persistence returns.
            mtdObject = MDMUtil.getPersistence().update(mtdObject);
            logger.log(Level.INFO,"Mtd integration created for the customer {0}",mtdIntegration.getCustomerId());
            return getMTDIntegrationModel(mtdObject, mtdIntegration);
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE,"Exception while Mtd integration creation for the customer ",ex);
            throw ex;
        }
    }

    /**
     * Builds the shared read query: MTDIntegration inner-joined twice to AaaUser, aliased
     * CREATED_BY and LAST_MODIFIED_BY, so each user's USER_ID and FIRST_NAME come back under those
     * alias names. Because both joins are inner, a record whose creator or last modifier has no
     * AaaUser row is not returned. A null criteria leaves the query unfiltered.
     */
    public SelectQuery getMTDIntegrationQuery(Criteria criteria) {
        SelectQuery mtdIntegQuery = new SelectQueryImpl(Table.getTable("MTDIntegration"));
        mtdIntegQuery.addJoin(new Join("MTDIntegration", "AaaUser",
                new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, "MTDIntegration", "CREATED_BY", Join.INNER_JOIN));
        mtdIntegQuery.addJoin(new Join("MTDIntegration", "AaaUser",
                new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, "MTDIntegration", "LAST_MODIFIED_BY", Join.INNER_JOIN));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "MTD_INTEGRATION_ID"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "NAME"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "CREATED_TIME"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "CREATED_BY"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "LAST_MODIFIED_TIME"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "LAST_MODIFIED_BY"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "LAST_SYNC_TIME"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "STATUS"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "CUSTOMER_ID"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("MTDIntegration", "TYPE"));
        // The alias names, not AaaUser, serve as table names here and in the getRow calls of
        // getMTDIntegrationModel, so renaming one requires renaming the other.
        mtdIntegQuery.addSelectColumn(Column.getColumn("CREATED_BY", "USER_ID"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("CREATED_BY", "FIRST_NAME"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("LAST_MODIFIED_BY", "USER_ID"));
        mtdIntegQuery.addSelectColumn(Column.getColumn("LAST_MODIFIED_BY", "FIRST_NAME"));
        if (criteria != null) {
            mtdIntegQuery.setCriteria(criteria);
        }
        return mtdIntegQuery;
    }

    /**
     * Copies the first MTDIntegration row of the DataObject into the given model, overwriting its
     * fields, and attaches creator and modifier User objects. The stored TYPE integer is mapped
     * back through MTDIntegrationModel.TYPE.get.
     */
    public MTDIntegrationModel getMTDIntegrationModel(DataObject mtdObject, MTDIntegrationModel mtdIntegrationModel) throws Exception {
        Row mtdIntegRow = mtdObject.getRow("MTDIntegration");
        mtdIntegrationModel.setName((String) mtdIntegRow.get("NAME"));
        mtdIntegrationModel.setCreatedTime((Long) mtdIntegRow.get("CREATED_TIME"));
        mtdIntegrationModel.setModifiedTime((Long) mtdIntegRow.get("LAST_MODIFIED_TIME"));
        mtdIntegrationModel.setSyncTime((Long) mtdIntegRow.get("LAST_SYNC_TIME"));
        mtdIntegrationModel.setStatus((String)mtdIntegRow.get("STATUS"));
        mtdIntegrationModel.setCustomerId((Long)mtdIntegRow.get("CUSTOMER_ID"));
        mtdIntegrationModel.setMtdIntegrationId((Long)mtdIntegRow.get("MTD_INTEGRATION_ID"));
        mtdIntegrationModel.setType(MTDIntegrationModel.TYPE.get((Integer)mtdIntegRow.get("TYPE")));
        Row createdRow = mtdObject.getRow("CREATED_BY");
        Long createdUserId; String createdUserName;
        // When the aliased user row is absent from the DataObject, the id comes from the
        // MTDIntegration column and the name from DMUserHandler instead.
        if (createdRow != null ) {
            createdUserId = (Long) createdRow.get("USER_ID");
            createdUserName = (String) createdRow.get("FIRST_NAME");
        } else {
            createdUserId = (Long) mtdIntegRow.get("CREATED_BY");
            createdUserName = DMUserHandler.getUserNameFromUserID(createdUserId);
        }
        User createdBy = new User(createdUserId);
        createdBy.setName(createdUserName);
        mtdIntegrationModel.setCreatedBy(createdBy);
        Row modifiedRow = mtdObject.getRow("LAST_MODIFIED_BY");
        Long modifiedUserId; String modifiedUserName;
        if (modifiedRow != null ) {
            modifiedUserId = (Long) modifiedRow.get("USER_ID");
            modifiedUserName = (String) modifiedRow.get("FIRST_NAME");
        } else {
            modifiedUserId = (Long) mtdIntegRow.get("LAST_MODIFIED_BY");
            modifiedUserName = DMUserHandler.getUserNameFromUserID(modifiedUserId);
        }
        User modifiedBy=new User(modifiedUserId);
        modifiedBy.setName(modifiedUserName);
        mtdIntegrationModel.setModifiedBy(modifiedBy);
        return mtdIntegrationModel;
    }

    /**
     * Reads the record for the model's customer and type. With no match it throws APIHTTPException
     * with code MTD001; otherwise it fills and returns the same model.
     */
    public MTDIntegrationModel getMTDIntegrationDetails(MTDIntegrationModel mtdIntegration) throws Exception {
        Criteria mtdIntegCriteria = new Criteria(Column.getColumn("MTDIntegration", "CUSTOMER_ID"), mtdIntegration.getCustomerId(), QueryConstants.EQUAL);
        mtdIntegCriteria = MDMDBUtil.andCriteria(mtdIntegCriteria, new Criteria(Column.getColumn("MTDIntegration", "TYPE"), mtdIntegration.getType().getCode(), QueryConstants.EQUAL));
        DataObject mtdObject = MDMUtil.getPersistence().get(getMTDIntegrationQuery(mtdIntegCriteria));
        if (mtdObject.isEmpty()) {
            throw new APIHTTPException("MTD001");
        }
        return getMTDIntegrationModel(mtdObject, mtdIntegration);
    }

    /**
     * Each call builds a fresh handler for the type. CHECKPOINT is the only type handled, and
     * every other type throws APIHTTPException with code COM0008 carrying the type.
     */
    public static MTDIntegrationDataHandler getInstance(MTDIntegrationModel.TYPE type) {

        switch(type){
            case CHECKPOINT: mtdIntegrationDataHandler=new CheckPointMTDIntegDataHandler(); break;
            default:
                throw new APIHTTPException("COM0008", type);
        }
        return mtdIntegrationDataHandler;
    }

    /**
     * Fetches the customer's CHECKPOINT record and fills the model from it before deleting. It
     * then persists the deletion, so the returned model describes the row just removed. No match
     * throws APIHTTPException MTD001.
     */
    public MTDIntegrationModel removeMtdIntegration(MTDIntegrationModel mtdIntegration) throws Exception {
        Criteria mtdIntegCriteria = new Criteria(Column.getColumn("MTDIntegration", "CUSTOMER_ID"), mtdIntegration.getCustomerId(), QueryConstants.EQUAL);
        mtdIntegCriteria = MDMDBUtil.andCriteria(mtdIntegCriteria, new Criteria(Column.getColumn("MTDIntegration", "TYPE"), MTDIntegrationModel.TYPE.CHECKPOINT.getCode(), QueryConstants.EQUAL));
        DataObject mtdObject = MDMUtil.getPersistence().get(getMTDIntegrationQuery(mtdIntegCriteria));
        if (mtdObject.isEmpty()) {
            throw new APIHTTPException("MTD001");
        }
        mtdIntegration = getMTDIntegrationModel(mtdObject, mtdIntegration);
        Row mtdIntegRow=mtdObject.getRow("MTDIntegration");
        mtdObject.deleteRow(mtdIntegRow);
        mtdObject = MDMUtil.getPersistence().update(mtdObject);
        return mtdIntegration;
    }

    /**
     * Sets the base URL by appending the MTD base path to the server base URL exactly as both are
     * returned, with no separator added, and returns the same object.
     */
    public IntegrationDetails getIntegrationDetails(IntegrationDetails integrationDetails) throws Exception {
        String baseUrl = new StringBuilder(MDMEnrollmentUtil.getServerBaseURL()).append(MDMApiFactoryProvider.getMDMUtilAPI().getMTDBasePath()).toString();
        integrationDetails.setBaseUrl(baseUrl);
        return integrationDetails;
    }

    /**
     * Supplies the TYPE code that isIntegrationActive filters on.
     */
    protected abstract Integer getType();

    /**
     * Starts false and becomes true when the filtered query returns any row.
     */
    public Boolean isIntegrationActive(Long customerID) throws DataAccessException {
        Boolean isIntegrated = Boolean.FALSE;
        Criteria mtdIntegCriteria = new Criteria(Column.getColumn("MTDIntegration", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        // Only a row for this customer and the subclass type with STATUS ACTIVE yields true;
        // a row marked DISABLED yields false.
        mtdIntegCriteria = MDMDBUtil.andCriteria(mtdIntegCriteria, new Criteria(Column.getColumn("MTDIntegration", "TYPE"), getType(), QueryConstants.EQUAL));
        mtdIntegCriteria = MDMDBUtil.andCriteria(mtdIntegCriteria, new Criteria(Column.getColumn("MTDIntegration", "STATUS"), ACTIVE, QueryConstants.EQUAL));
        DataObject mtdObject = MDMUtil.getPersistence().get(getMTDIntegrationQuery(mtdIntegCriteria));
        if (!mtdObject.isEmpty()) {
            isIntegrated = Boolean.TRUE;
        }
        return isIntegrated;
    }

    /**
     * Risk levels with integer codes 0 to 3, returned by the device risk lookups.
     */
    public enum RiskStatus {
        NONE(0),
        LOW(1),
        MEDIUM(2),
        HIGH(3);

        public final int type;

        private RiskStatus(int riskType) {
            this.type=riskType;
        }
        /**
         * Parses the string as an int and returns the level with that code. For example, 2 gives
         * MEDIUM, 7 gives null, null input gives null, and a non-numeric string throws
         * NumberFormatException from Integer.parseInt.
         */
        public static RiskStatus findByType(String riskType )
        {
            if( riskType == null )
            {
                return null;
            }
            else
            {
                for( RiskStatus riskStatus : RiskStatus.values() )
                {
                    if( riskStatus.type == Integer.parseInt(riskType))
                    {
                        return riskStatus;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Wraps one id in a list, calls the subclass batch lookup and returns the int code of that
     * device's entry.
     */
    public Integer getDeviceRiskStatus(Long deviceID) throws DataAccessException {
        return this.getDeviceRiskStatus(Arrays.asList(deviceID)).get(deviceID).type;
    }

    /**
     * Wraps one id in a list, calls the subclass batch lookup and returns the agentType code of
     * that device's entry.
     */
    public Integer getDeviceMTDAgentStatus(Long deviceID) throws DataAccessException {
        return this.getDeviceMTDAgentStatus(Arrays.asList(deviceID)).get(deviceID).agentType;
    }

    /**
     * Subclasses return a map keyed by device id; the single-device overload reads its entry by
     * the same id.
     */
    public abstract HashMap<Long, RiskStatus> getDeviceRiskStatus(List deviceIds) throws DataAccessException;

    /**
     * Agent states with codes 0 to 3; NONE is declared last but still has code 0.
     */
    public enum AgentStatus {
        PROVISIONED(1),
        ACTIVE(2),
        INACTIVE(3),
        NONE(0);
        public final int agentType;

        private AgentStatus(int agentType) {
            this.agentType=agentType;
        }
        /**
         * Same lookup as RiskStatus.findByType: 1 gives PROVISIONED, 0 gives NONE, unknown codes
         * give null, and non-numeric input throws NumberFormatException.
         */
        public static AgentStatus findByType(String agentType) {
            if( agentType == null ) {
                return null;
            } else {
                for( AgentStatus agentStatus : AgentStatus.values() ) {
                    if (agentStatus.agentType == Integer.parseInt(agentType)) {
                        return agentStatus;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Subclasses return agent states keyed by device id, which the single-device overload reads.
     */
    public abstract HashMap<Long, AgentStatus> getDeviceMTDAgentStatus(List deviceIds) throws DataAccessException;
}
