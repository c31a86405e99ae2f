/*
 * Manages server-side configuration collections: it builds per-collection property bundles and
 * config data XML, starts on-demand agent requests, rewrites filter tables after a branch office
 * rename, runs trash, restore, purge, expiry and auto-trash passes, keeps user-defined templates
 * and moves uploaded files. Most methods read a DataObject through SyMUtil.getPersistence(), edit
 * its rows in memory, write it back in one update, then have DCMetaDataUtil regenerate XML. The
 * cache entry COLLECTION_MASTER_DATA_VERSION is read by initiateOnDemandTask and refreshed by
 * reGenerateXMLForTrashAction. updateOldConfigFilterXML fills a caller-supplied collection ID list
 * that regenerateCollectionXML can then take.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterConstants;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.io.File;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler that extends ConfigHandlerCore and calls many inherited helpers such as getConfigDataID,
 * updateTargetVersion and deleteCollection. Its instance fields are only loggers and helper
 * objects, so no collection data is kept between calls; each method works from the IDs, lists and
 * Properties it is given.
 */
public class ConfigHandler extends ConfigHandlerCore {
    /**
     * Static logger shared by most collection, trash, branch-rename and cleanup flows; static
     * methods and instances write to the same channel.
     */
    private static Logger cfglogger = Logger.getLogger("ConfigLogger");
    private Logger logger = Logger.getLogger(ConfigHandler.class.getName());
    /**
     * Logger for the apply-now path: initiateOnDemandTask, getAgentParamDO and
     * setApplyNowConfigParams log request keys, parameter DataObjects and errors here.
     */
    private Logger applycfglogger = Logger.getLogger("ApplyNowConfig");
    /**
     * Records user-visible configuration actions, such as a rename in saveModifiedConfigDetails
     * and a move to trash in reGenerateXMLForTrashAction.
     */
    private static Logger configActionLog = Logger.getLogger("ConfigActionLogger");
    private DCEventLogUtil eventutil = null;
    /**
     * Class label passed as the source-class argument to every SyMLogger call in this class.
     */
    private static String sourceClass = "ConfigHandler";
    /**
     * File access helper used by the two upload-moving methods to read DCFiles details, register
     * copied files and rewrite stored file paths.
     */
    private  FileAccess dcFileAccess = new FileAccess();
    private Logger agentReqLogger =  Logger.getLogger("AgentReqProcessor");

    /**
     * Constructor for ConfigHandler
     */
    public ConfigHandler() {
        this.eventutil = new DCEventLogUtil();
        // Registers a ConfigValueCustomizer in the customizer list inherited from
        // ConfigHandlerCore; every construction, including each getInstance call, performs this
        // add.
        configCustomizerList.add(new ConfigValueCustomizer());
    }

    /**
     * @return instance of ConfigHandler
     */
    public static synchronized ConfigHandler getInstance() {
        // Builds a new handler on every call instead of returning a shared one, so methods here
        // that call getInstance() run on separate instances that only share static fields.
        return new ConfigHandler();
    }

    /**
     * Creates the properties for Build the configuration
     * @param collectionID Long Id of the Collection
     * @param isMigration
     * @return Properties of the Configurations
     * @exception Exception
     */
    public Properties constructConfigProps(Long collectionID, Boolean isMigration) throws Exception {
        // Bundles the collection's name, DataObject, config DataObject list and filter DataObject
        // list under fixed keys that later steps read back, such as collectionDO and filterDOList.
        // Properties extends Hashtable, so a null from any lookup makes put throw
        // NullPointerException and the method fails instead of returning a partial bundle.
        Properties props = new Properties();
        String collectionName = ConfigUtil.getCollectionName(collectionID);
        DataObject dataObject = CollectionUtil.getCollection(collectionID);
        List configDOList = ConfigUtil.getConfigurations(collectionID);
        List filterDOList = FilterUtil.getFilters(collectionID);

        props.put("collectionId", collectionID);
        props.put("collectionName", collectionName);
        props.put("collectionDO", dataObject);
        props.put("configDOList", configDOList);
        props.put("filterDOList", filterDOList);
        // Starts false; later steps set it when a configuration's settings change.
        props.put("isModified", false); // is modified property to identify whether the settings have been modified in that particular configuration.

        return props;
    }

    /**
     * Generate the config data .xml files for the <b> collectionPath </b> using content of <b> configDOList </b>
     * @param configDOList List of Config DataObjects
     * @param collnDataDirAbsolute Absolute collection dir to copy the config data .xml files
     * @exception SyMException
     */
    public void createConfigDataFiles(List configDOList, String collnDataDirAbsolute, Boolean isMigration) throws SyMException {
        try {
            // Writes one XML file per config DataObject, in list order, into the collection's
            // absolute data directory; an empty list writes nothing.
            int configSize = configDOList.size();
            for (int k = 0; k < configSize; k++) {
                DataObject configDO = (DataObject) configDOList.get(k);
                // The file name comes from the CONFIG_ID of the first ConfigData row, so each
                // DataObject is expected to hold exactly one configuration.
                Integer configId = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                String configFileName = DCMetaDataUtil.getInstance().getConfigFileName(configId);
                // The directory and file name are joined with the platform separator, so
                // collnDataDirAbsolute must not end with a separator or the path gets a doubled
                // one.
                String configFileNameAbsolute = collnDataDirAbsolute
                        + File.separator + configFileName;
                DCMetaDataUtil.getInstance().generateXML(configDO, configFileNameAbsolute);
            }
        } catch (Exception ex) {
            cfglogger.log(Level.SEVERE, "Caught exception while generating configuration data files for collectionPath: "
                    + collnDataDirAbsolute + "\t with configDOList: " + configDOList, ex);
            // A failure partway through leaves the files already written in place; the caller only
            // sees SyMException 1002 carrying the original message and cause.
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Returns the index of the wrapper entry in the list that holds the given config
     * @param configID int Id of the config
     * @param configDOList List List of object arrays. List is needed to retrieve the ConfigData DataObject out of the wrapper entry.
     * @return int index of the entry, -1 if not found
     */
    public int getDataObjectForConfig(int configID, List configDOList) throws DataAccessException {
        // One criterion on ConfigData.CONFIG_ID is built once and reused to probe each entry's
        // DataObject.
        Criteria crit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(configID), 0);
        int start = -1;
        // Linear scan that returns the first matching index. For example, with three entries where
        // only the second holds CONFIG_ID 5, asking for 5 returns 1; an empty list or no match
        // returns -1. Each entry must be an Object[] whose slot 0 is a DataObject, or the casts
        // throw ClassCastException.
        for (int i = 0; i < configDOList.size(); i++) {
            Object[] configObj = (Object[]) configDOList.get(i);
            DataObject configDO = (DataObject) configObj[0]; // first element of each entry is the config DataObject
            Row row = configDO.getRow("ConfigData", crit);
            if (row != null) {
                return i;
            }
        }
        return start;
    }

    /**
     * Implemented for saving the modified edit name & edit desc details in config settings
     * 
     */
    public void saveModifiedConfigDetails(Properties props) throws Exception {
        // Reads all inputs from Properties keys; PARAM_NAME must be present, because the
        // equalsIgnoreCase calls below throw NullPointerException on a null name.
        Long collection_id = (Long) props.get("COLLECTION_ID");
        Long login_id = (Long) props.get("LOGIN_ID");
        Long customer_id = (Long) props.get("CUSTOMER_ID");
        String param_name = (String) props.get("PARAM_NAME");
        String param_value = (String) props.get("PARAM_VALUE");
        Criteria criteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collection_id, 0);
        // Only a rename fills old_name, read before the update so that the event logged later can
        // show both the old and the new name.
        String old_name = "";
        String columnName = "";
        // The match ignores case, so "name" and "NAME" both select COLLECTION_NAME. Any value
        // other than Name or Description leaves columnName empty, which skips the database update
        // but still writes the action log entry at the end.
        if (param_name.equalsIgnoreCase("Name")) {
            columnName = "COLLECTION_NAME";
            old_name = (String) DBUtil.getMaxOfValue("Collection", "COLLECTION_NAME", criteria);
        } else if (param_name.equalsIgnoreCase("Description")) {
            columnName = "DESCRIPTION";
        }
        if (!columnName.equals("")) {
            UpdateQuery collnUQ = new UpdateQueryImpl("Collection");
            collnUQ.setCriteria(criteria);
            collnUQ.setUpdateColumn(columnName, param_value);
            // DB_UPDATED_TIME is stamped along with the edited column, so other readers see the
            // collection as changed.
            collnUQ.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(collnUQ);
        }
        // Only renames produce an event-log entry; its argument puts each quoted name on one side
        // of the "@@@" separator, for example "Old"@@@"New" when renaming Old to New.
        if (param_name.equalsIgnoreCase("Name")) {
            String userName = DCCoreUserHandler.getDCUser(login_id);
            DCEventLogUtil.getInstance().addEvent(138, userName, null,
                    "dc.conf.conf_util.renamed_event", "\"" + old_name + "\"" + "@@@" + "\"" + param_value + "\"", false,
                    customer_id);

        }
        SyMLogger.info(configActionLog, sourceClass, "saveModifiedConfigDetails", "Configuration details modified PARAM:"
                + param_name + " & VALUE:" + param_value + " for collection_id:" + collection_id);

    }

    /**
     * Initiate an Agent Request for an ApplyNow Config
     * 
     */
    public void initiateOnDemandTask(Long collectionId, List resourceIds) {
        String reqKey = null;
        DataObject agentParamDO = null;
        try {
            String sourceMethod = "initiateOnDemandTask";
            // A null or empty resource list sends no request and logs nothing, so callers get no
            // signal that nothing happened.
            if ((resourceIds != null) && (resourceIds.size() > 0)) {
                int resSize = resourceIds.size();
                SyMLogger.debug(applycfglogger, sourceClass, sourceMethod, "Resource ID list for applyNow Conf Task "
                        + resourceIds);
                if (resSize > 0) {
                    AgentRequestHandler agentReqHandler = AgentRequestHandler.getInstance();
                    // The request key has the form "Collection:<id>", for example "Collection:42";
                    // it is passed to the agent request handler and logged on failure.
                    reqKey = "Collection:" + collectionId;
                    SyMLogger.info(applycfglogger, sourceClass, sourceMethod, "Request Key for Processing Conf " + reqKey);
                    // The configuration ID chosen for the collection decides which of the branches
                    // below builds the request.
                    Integer configID = getConfigDataID(collectionId);
                    int configIDVal = configID.intValue();
                    long reqID = 0;
                    // These seven configuration IDs go to the deployment-specific path in
                    // ConfigUtil, which builds its own request. reqID then stays 0, so the log
                    // line below shows 0 for them.
                    if ((configIDVal == 151) || (configIDVal == 401) || (configIDVal == 124) || (configIDVal == 451)
                            || ((configIDVal == 803)) || (configIDVal == 153)
	                		||(configIDVal == 800)	) {
                         /**
                    	 if configurationid is 151,401,124,451,803,153 or 800 initiate deployment configuration specific,
                    	 so deployment specific request will be sent to agent
                         */
                        new ConfigUtil().initiateOnDemandTaskForDeploymentConfig(collectionId, resourceIds);
                    } else if (configIDVal == 251) {
                    	// Every non-deployment branch builds the same collection.xml parameter
                    	// DataObject and reads the master metadata version cached for this
                    	// collection.
                    	agentParamDO = getAgentParamDO(collectionId);
                        //Collection Master-Data
                        HashMap masterMetaDataMap = (HashMap) ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
                        // The cached map is looked up by collection ID; a collection missing from
                        // it yields a null version that is passed on unchanged. If the cache entry
                        // itself is absent, the get throws and the catch block logs it.
                        Long masterMetaDataVersion = (Long) masterMetaDataMap.get(collectionId);
                        Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
                        Integer configType = CollectionUtil.getCollectionType(collectionId);
                        // For this configuration the apply type depends on the collection type:
                        // type 1 yields 8, every other type yields 12.
                        Integer configApplyType = configType.intValue() == 1 ? 8
                                : 12;
                        reqID = agentReqHandler.createAndAddAgentRequest(configApplyType, agentParamDO, resourceIds, reqKey,
                                masterMetaDataVersion, platFormID);
					} else if ( (configIDVal >= 750) && (configIDVal <= 780)) { //for copymove and folder operation , will have common handling with 8 apply type
						/**
						 *Receives CopyMove and Folder operation configurationid range from 750 to 780 
						 */
						agentParamDO = getAgentParamDO(collectionId);
						// Collection Master-Data
						HashMap masterMetaDataMap = (HashMap) ApiFactory
								.getCacheAccessAPI().getCache(
										"COLLECTION_MASTER_DATA_VERSION",
										2);
						Long masterMetaDataVersion = (Long) masterMetaDataMap
								.get(collectionId);
						Integer platFormID = CollectionUtil
								.getCollectionPlatForm(collectionId);
						// IDs 750 through 780 inclusive share this branch and always use apply
						// type 8, the same value used by the default branch below.
						reqID = agentReqHandler.createAndAddAgentRequest(
								8,
								agentParamDO, resourceIds, reqKey, masterMetaDataVersion,
								platFormID);
                    } else {
                                agentParamDO = getAgentParamDO(collectionId);
                                //Collection Master-Data
                                HashMap masterMetaDataMap = (HashMap) ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
                                Long masterMetaDataVersion = (Long) masterMetaDataMap.get(collectionId);
                                Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
                                // Default path for all remaining configuration IDs: apply type 8
                                // with the collection's platform ID.
                                reqID = agentReqHandler.createAndAddAgentRequest(8, agentParamDO, resourceIds, reqKey, masterMetaDataVersion, platFormID);
                    }
                    logger.log(Level.INFO, "Currently Processing RequestID is " + reqID);
                }
            }

        } catch (Exception e) {
            // Failures are logged with the request key and parameter DataObject gathered so far
            // and are not rethrown, so a caller cannot tell a failed request from a sent one.
            SyMLogger.info(applycfglogger, sourceClass, "initiateOnDemandTask", "reqKey  : " + reqKey);
            SyMLogger.info(applycfglogger, sourceClass, "initiateOnDemandTask", "AgentParamDO  : " + agentParamDO);
            SyMLogger.error(applycfglogger, sourceClass, "initiateOnDemandTask",
                    "Caught exception while initiating applyConf Task :   ", e);
        }
    }

    /**
     * Generate the AgentParam DataObject for Config On Demand task for applynow config task
     * 
     */
    public DataObject getAgentParamDO(Long collectionId) {
        DataObject dobj = null;
        try {
            // The returned DataObject starts empty; it gains a row only when CollectionMetaData
            // holds a row for the collection.
            dobj = (DataObject) DataAccess.constructDataObject();
            Column col = Column.getColumn("CollectionMetaData", "COLLECTION_ID");
            Criteria criteria = new Criteria(col, collectionId, 0);
            DataObject resultDO = (DataObject) DataAccess.get("CollectionMetaData", criteria);
            Row row = resultDO.getFirstRow("CollectionMetaData");
            if (row != null) {
                Row paramRow = new Row("AgentRequestParams");
                // A single AgentRequestParams row with ID 1 carries the parameter COLLECTION_PATH.
                paramRow.set("AGENT_REQUEST_PARAM_ID", Integer.valueOf(1));
                paramRow.set("PARAM_NAME", "COLLECTION_PATH");
                String collectionMetaDataPath = (String) row.get("COLLECTION_FILE_PATH");
                // The stored collection directory plus the platform separator plus collection.xml;
                // for a stored path "a/b" on a '/' platform the value becomes
                // "a/b/collection.xml".
                collectionMetaDataPath = collectionMetaDataPath + File.separator + "collection.xml";
                paramRow.set("PARAM_VALUE", collectionMetaDataPath);
                dobj.addRow(paramRow);
            }
            SyMLogger.debug(applycfglogger, sourceClass, "getAgentParamDO", "AgentParam DO " + dobj);
        } catch (Exception e) {
            // Errors are only logged; the method then returns whatever dobj holds, which is null
            // if constructing it failed and otherwise a DataObject that may lack the parameter
            // row.
            SyMLogger.error(applycfglogger, sourceClass, "getAgentParamDO", "Exception while generating AgentParamDO ",
                    e);
        }
        return dobj;
    }

    public void setApplyNowConfigParams() {
        try {
            // Loads every ApplyNowParams row without a criterion and rebuilds the whole cached map
            // each time it runs.
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ApplyNowParams"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Iterator applyNowIter = dobj.getRows("ApplyNowParams");
            HashMap applyNowParamMap = new HashMap();
            while (applyNowIter.hasNext()) {
                Row applyNowRow = (Row) applyNowIter.next();
                if (applyNowRow != null) {
                    // Each feature category maps to a Hashtable holding the maximum computer
                    // count, computers per lot and delay per lot. Hashtable rejects null values,
                    // so a null in any of those columns throws, the catch logs it and the cache is
                    // not written at all.
                    Hashtable paramHash = new Hashtable();
                    paramHash.put("TOTAL_COMPUTER", (Integer) applyNowRow.get("MAX_NUM_OF_COMPUTER"));
                    paramHash.put("NO_OF_COMPUTER_PER_LOT", (Integer) applyNowRow.get("NO_OF_COMP_PER_LOT"));
                    paramHash.put("TIME_DELAY_PER_LOT", (Integer) applyNowRow.get("TIME_DELAY_PER_LOT"));
                    // Rows sharing a FEATURE_CATEGORY overwrite each other, so the last row read
                    // wins.
                    applyNowParamMap.put(applyNowRow.get("FEATURE_CATEGORY"), paramHash);
                }
            }
            SyMLogger.info(applycfglogger, sourceClass, "setApplyNowConfigParams",
                    "************** ApplyNow Params in Cache  = " + applyNowParamMap.toString() + " **************");
            // Stored under the exact key "APPLY_NOW_CONFIG_PRAMAS"; readers must use this spelling
            // to find the map.
            ApiFactory.getCacheAccessAPI()
                    .putCache("APPLY_NOW_CONFIG_PRAMAS", applyNowParamMap, 2);
        } catch (Exception e) {
            SyMLogger.error(applycfglogger, sourceClass, "setApplyNowConfigParams",
                    "Exception while storing  ApplyNowConfigParam in DCCache ", e);
        }

    }

    public void regenerateXMLFilesforCollection(Long collectionID, Map domainNameHash) throws Exception {
        cfglogger.log(Level.INFO,
                "regenerateXMLFilesforCollection()  Called collectionID : {0} customerID : {1} affected Domain : {2}  ",
                new Object[] { collectionID, domainNameHash });
        // The join brings in CollnToCustomerRel so the owning customer can be read from the same
        // query result.
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, 1));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria cri = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, 0);
        query.setCriteria(cri);
        DataObject filterToCollectionDO = SyMUtil.getPersistence().get(query);
        // An unknown collection ID returns an empty DataObject and the method does nothing,
        // leaving domainNameHash unchanged.
        if (!filterToCollectionDO.isEmpty()) {
            Long customerID = ((Long) filterToCollectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
            List filterDOList = FilterUtil.getFilters(collectionID);
            DataObject allFilterDO = DBUtil.mergeDOs(filterDOList);
            // Domain names come from the collection's filters; filter XML is regenerated on a
            // fresh handler obtained through getInstance.
            List nameSpaces = getInstance().getDomainNetBIOSNames(filterDOList);
            getInstance().generateFilterXML(allFilterDO, collectionID, customerID);
            int nsSize = nameSpaces.size();

            for (int s = 0; s < nsSize; s++) {
                String ns = (String) nameSpaces.get(s);
                cfglogger
                        .log(
                                Level.FINE,
                                "regenerateXMLFilesforCollection() going to generate xm for   Called collectionID : {0} customerID : {1} affected DomainName : {2}  ",
                                new Object[] { collectionID, customerID, ns });
                // Each domain is stored as both key and value, so the map works as a set; when
                // regenerateCollectionXML reuses one map across collections, a domain shared by
                // several of them is listed once.
                domainNameHash.put(ns, ns);
            }

        }
    }

    public void generateGeneralXML(Map domainNameHash, Long customerID) throws Exception {
        cfglogger.log(Level.INFO,
                "generateGeneralXML() going to generate xm for   Called   customerID : {0} affected DomainName Map : {1}  ",
                new Object[] { customerID, domainNameHash });

        // For each domain key in the map, six collection metadata files are generated and then the
        // application-control metadata; an empty map generates nothing.
        Iterator domainNameitr = domainNameHash.keySet().iterator();
        while (domainNameitr.hasNext()) {
            String affectedDomainName = (String) domainNameitr.next();
            // The two leading integer arguments range over the pairs (1,1), (2,1), (1,2), (2,2),
            // (1,3) and (2,3), each with the flags false and both trailing values -1.
            DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, affectedDomainName,
                    1, 1, Boolean.FALSE, Boolean.FALSE, -1, -1);
            DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, affectedDomainName,
                    2, 1, Boolean.FALSE, Boolean.FALSE, -1, -1);
            DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, affectedDomainName,
                    1, 2, Boolean.FALSE, Boolean.FALSE, -1, -1);
            DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, affectedDomainName,
                    2, 2, Boolean.FALSE, Boolean.FALSE, -1, -1);
            DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, affectedDomainName,
                    1, 3, Boolean.FALSE, Boolean.FALSE, -1, -1);
            DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, affectedDomainName,
                    2, 3, Boolean.FALSE, Boolean.FALSE, -1, -1);

            // Metadata request scoped to this one domain, covering the two named tables under
            // APPLICATION_CONTROL.
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(
                    Arrays.asList(new String[] { affectedDomainName })), Boolean.TRUE, Boolean.FALSE, new String[] { "UserAAMetaData", "ComputerAAMetaData" },
                    "APPLICATION_CONTROL");
            DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);

        }

    }

    private void updateFilterComponenetExprTable(String oldBranchName, String newBranchName, Long branchId,
            Long filterId) throws Exception {
        String baseTableName = "FilterComponentExpr";
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams",
                new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 1));
        query.addJoin(new Join("FilterComponentExpr", "FilterExpression", new String[] { "FILTER_EXPRESSION_ID" },
                new String[] { "FILTER_EXPRESSION_ID" }, 1));
        query.addJoin(new Join("FilterExpression", "Filter", new String[] { "FILTER_ID" },
                new String[] { "FILTER_ID" }, 1));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Selects component expressions whose value is still the old branch name with class ID 17
        // and that belong to the given filter through FilterExpression and Filter.
        Criteria oldBranchNameCriteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"),
                oldBranchName, 0);
        Criteria filterClassIdCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),
                Integer.valueOf(17), 0);
        Criteria collectionCri = new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterId,
                0);
        Criteria cri = oldBranchNameCriteria.and(filterClassIdCri).and(collectionCri);
        query.setCriteria(cri);
        DataObject filterDO = SyMUtil.getPersistence().get(query);

        // Nothing is written when no expression matches, so calling this for a filter with no
        // matching rows changes nothing.
        if (!filterDO.isEmpty()) {
            cfglogger.log(Level.FINE, "updateFilterComponenetExprTable() collectionList IS AVAILABLE  for DO size  {0} ",
                    Integer.valueOf(filterDO.size("FilterComponentExpr")));
            Iterator filterItr = filterDO.getRows("FilterComponentExpr");
            while (filterItr.hasNext()) {
                Row filterCompExprRow = (Row) filterItr.next();

                // Replaces the branch name with the branch ID and switches class 17 to 52;
                // updateBranchLableFilterCompExp later finds rows by this class 52 and branch ID
                // pair.
                filterCompExprRow.set("FILTER_COMP_VALUE", branchId);
                filterCompExprRow.set("FILTER_CLASS_ID", Integer.valueOf(52));
                filterDO.updateRow(filterCompExprRow);

                Criteria filterCompExpIDCri = new Criteria(Column.getColumn("FilterComponentParams",
                        "FILTER_COMP_EXPR_ID"), filterCompExprRow.get("FILTER_COMP_EXPR_ID"), 0);
                // Finds the first FilterComponentParams row of this expression; a missing one is
                // created and attached to the same DataObject.
                Row filterCompDNRow = filterDO.getRow("FilterComponentParams", filterCompExpIDCri);

                if (null == filterCompDNRow) {
                    filterCompDNRow = new Row("FilterComponentParams");
                    filterCompDNRow.set("FILTER_COMP_EXPR_ID", filterCompExprRow.get("FILTER_COMP_EXPR_ID"));
                    filterDO.addRow(filterCompDNRow);
                }
                // Whatever parameter row was found is overwritten to BRANCH_OFFICE_NAME with the
                // new name, even if it held another parameter name before.
                filterCompDNRow.set("FC_PARAM_NAME", "BRANCH_OFFICE_NAME");
                filterCompDNRow.set("FC_PARAM_VALUE", newBranchName);
                filterDO.updateRow(filterCompDNRow);

            }
            // All edited and added rows of every matched expression are written in this single
            // update.
            SyMUtil.getPersistence().update(filterDO);
        }

    }

    private void getAffetedCollectionListForRORename(String oldBranchName, Long branchId,
            ArrayList collectionIDList, ArrayList filterIDList) throws Exception {
        cfglogger.log(Level.INFO, "getAffetedCollectionListForRORename() Called  oldBranchName : {0} and branchId {1}",
                new Object[] { oldBranchName, branchId });
        // Included filters are gathered first and excluded ones second; both add to the same two
        // lists and skip IDs already present, so the lists keep first-seen order without
        // duplicates.
        getColletionListForIncludedFilter(oldBranchName, branchId, collectionIDList, filterIDList);
        cfglogger.log(Level.INFO,
                "getAffetedCollectionListForRORename() collection List After included value collectionIDList : {0} ",
                new Object[] { collectionIDList });
        getColletionListForExcludedFilter(oldBranchName, collectionIDList, filterIDList);
        cfglogger.log(Level.INFO,
                "getAffetedCollectionListForRORename() collection List After Excluded value collectionIDList : {0} ",
                new Object[] { collectionIDList });
    }

    private void getColletionListForIncludedFilter(String oldBranchName, Long branchId,
            ArrayList collectionIDList, ArrayList filterIDList) throws Exception {
        String baseTableName = "Filter";
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join(baseTableName, "FilterToCollection", new String[] { "FILTER_ID" },
                new String[] { "FILTER_ID" }, 2));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Matches filters whose type value equals the old branch name and whose FILTER_TYPE is 3
        // or 4; the OR is nested inside the AND so both types need the name match.
        Criteria oldBranchNameCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE_VALUE"), oldBranchName,
                0);
        Criteria filterDomainTypeCri = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"),
                Integer.valueOf(3), 0);
        Criteria filterWorkgroupTypeCri = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"),
                Integer.valueOf(4), 0);
        Criteria cri = oldBranchNameCriteria.and(filterDomainTypeCri.or(filterWorkgroupTypeCri));
        query.setCriteria(cri);
        DataObject filterDO = SyMUtil.getPersistence().get(query);
        if (!filterDO.isEmpty()) {
            cfglogger.log(Level.FINE,
                    "getColletionListForIncludedFilter() collectionList IS AVAILABLE  for getColletionListForIncludedFilter  ");
            // Each collection linked to a matched filter is added once; List.contains keeps the
            // list free of duplicates at a linear cost per check.
            Iterator rows = filterDO.getRows("FilterToCollection");
            while (rows.hasNext()) {
                Row collectionVersionRow = (Row) rows.next();
                Long collectionID = (Long) collectionVersionRow.get("COLLECTION_ID");
                if (!collectionIDList.contains(collectionID)) {
                    collectionIDList.add(collectionID);
                }
            }
            getFilterIdFromDO(filterDO, filterIDList);
        }
    }

    /**
     * Appends each FILTER_ID found in the Filter rows of the DataObject unless it is already in
     * the list.
     */
    private void getFilterIdFromDO(DataObject filterDO, ArrayList filterIDList) throws Exception {

        Iterator fltIrt = filterDO.getRows("Filter");
        while (fltIrt.hasNext()) {
            Row filterRow = (Row) fltIrt.next();
            Long filterID = (Long) filterRow.get("FILTER_ID");
            if (!filterIDList.contains(filterID)) {
                filterIDList.add(filterID);
            }
        }
    }

    private void getColletionListForExcludedFilter(String oldBranchName, ArrayList collectionIDList,
            ArrayList filterIDList) throws Exception {
        cfglogger.log(Level.INFO, "getColletionListForExcludedFilter method Called  ");
        String baseTableName = "FilterComponentExpr";
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join("FilterComponentExpr", "FilterExpression", new String[] { "FILTER_EXPRESSION_ID" },
                new String[] { "FILTER_EXPRESSION_ID" }, 1));
        query.addJoin(new Join("FilterExpression", "Filter", new String[] { "FILTER_ID" },
                new String[] { "FILTER_ID" }, 1));
        query.addJoin(new Join("Filter", "FilterToCollection", new String[] { "FILTER_ID" },
                new String[] { "FILTER_ID" }, 1));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Same name match as the include path, but on component expressions with class ID 17,
        // walked through expression and filter to the linked collections.
        Criteria oldBranchNameCriteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"),
                oldBranchName, 0);
        Criteria filterClassIdCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),
                Integer.valueOf(17), 0);
        Criteria cri = oldBranchNameCriteria.and(filterClassIdCri);
        query.setCriteria(cri);
        DataObject filterDO = SyMUtil.getPersistence().get(query);
        if (!filterDO.isEmpty()) {
            cfglogger.log(Level.FINE,
                    "getColletionListForExcludedFilter() collectionList IS AVAILABLE  for getColletionListForExcludeFilter  ");
            Iterator rows = filterDO.getRows("FilterToCollection");
            while (rows.hasNext()) {
                Row collectionVersionRow = (Row) rows.next();
                Long collectionID = (Long) collectionVersionRow.get("COLLECTION_ID");
                if (!collectionIDList.contains(collectionID)) {
                    collectionIDList.add(collectionID);
                }
            }
            getFilterIdFromDO(filterDO, filterIDList);
        }

    }

    public void updateBranchLableFilterCompExp(String oldbranchName, String branchName, Long branchId)
            throws Exception {
        String baseTableName = "FilterComponentExpr";
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams",
                new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 1));

        // Targets expressions already converted to class 52 that point at this branch ID but whose
        // parameter still carries the old branch name, so a second rename only refreshes the
        // stored name.
        Criteria branchIdFilerCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),
                Integer.valueOf(52), 0);
        Criteria branchIdCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"), branchId,
                0);
        Criteria branchNameCri = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_VALUE"),
                oldbranchName, 0);

        Criteria cri = branchNameCri.and(branchIdFilerCri).and(branchIdCri);
        query.setCriteria(cri);
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject data = SyMUtil.getPersistence().get(query);
        Iterator itr = data.getRows("FilterComponentParams");

        // Sets every matched parameter row to the new name; with no match the final update gets an
        // empty DataObject.
        while (itr.hasNext()) {
            Row filterCompParamsRow = (Row) itr.next();
            filterCompParamsRow.set("FC_PARAM_VALUE", branchName);
            data.updateRow(filterCompParamsRow);
        }

        SyMUtil.getPersistence().update(data);
    }

    public void updateOldConfigFilterXML(String oldBranchName, String newBranchName, Long branchId,
            Long customerID, ArrayList collectionIDList) throws Exception {
        cfglogger
                .log(Level.FINE,
                        "updateOldConfigFilterXML() called => oldBranchName : {0} newBranchName : {1} branchId {2} , customerID : {3} ",
                        new Object[] { oldBranchName, newBranchName, branchId, customerID });
        // collectionIDList is an output: it is filled with every affected collection so the caller
        // can regenerate their XML afterwards, while the filter ID list stays local to this
        // method.
        ArrayList filterIdList = new ArrayList();
        getAffetedCollectionListForRORename(oldBranchName, branchId, collectionIDList, filterIdList);
        cfglogger.log(Level.FINE, "updateOldConfigFilterXML() Collection IDs : {0} ", new Object[] { collectionIDList });
        cfglogger.log(Level.FINE, "updateOldConfigFilterXML() filterIdList IDs : {0} ", new Object[] { filterIdList });
        // Each filter is converted in its own try block, so a failure on one is printed to
        // standard error and the rest are still processed.
        for (int i = 0; i < filterIdList.size(); i++) {
            try {
                Long filterID = (Long) filterIdList.get(i);
                cfglogger
                        .log(
                                Level.INFO,
                                "updateOldConfigFilterXML()  going to update update Filter Table For include targets filterID {0}  ",
                                filterID);
                // Include-type filter rows are converted before the exclude-type component
                // expressions of the same filter.
                updateFilterRelatedTablesToModifiedBranchID(oldBranchName, newBranchName, branchId, filterID);
                cfglogger
                        .log(
                                Level.INFO,
                                "updateOldConfigFilterXML()  going to update Filter Component Table For Exclude targets filterID {0}  ",
                                filterID);
                updateFilterComponenetExprTable(oldBranchName, newBranchName, branchId, filterID);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private boolean isExcludeFilterAvailable(String oldBranchName) throws Exception {
        String baseTableName = "FilterComponentExpr";
        Criteria oldBranchNameCriteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"),
                oldBranchName, 0);
        Criteria filterClassIdCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),
                Integer.valueOf(17), 0);
        Criteria cri = oldBranchNameCriteria.and(filterClassIdCri);
        // Counts component expressions that still hold the old branch name with class ID 17; any
        // count above zero returns true.
        int resourceCont = DBUtil.getRecordCount(baseTableName, "FILTER_EXPRESSION_ID", cri);
        if (resourceCont > 0) {
            return true;
        }
        return false;
    }

    private boolean isIncludedFilterDataIsAvailable(String oldBranchName) throws Exception {
        String baseTableName = "Filter";
        Criteria oldBranchNameCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE_VALUE"), oldBranchName,
                0);
        Criteria filterDomainTypeCri = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"),
                Integer.valueOf(3), 0);
        Criteria filterWorkgroupTypeCri = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"),
                Integer.valueOf(4), 0);
        Criteria cri = oldBranchNameCriteria.and(filterDomainTypeCri.or(filterWorkgroupTypeCri));
        // Counts filters still holding the old branch name with FILTER_TYPE 3 or 4, logging at
        // WARNING level whether or not any are found.
        int filterCount = DBUtil.getRecordCount(baseTableName, "FILTER_ID", cri);
        if (filterCount > 0) {
            cfglogger
                    .log(
                            Level.WARNING,
                            "isIncludedFilterDataIsAvailable() collectionList filter Count IS AVAILABLE for RemoteOffice {0}  ",
                            oldBranchName);
            return true;
        }
        cfglogger.log(Level.WARNING,
                "isIncludedFilterDataIsAvailable() collectionList filter Count IS NOT AVAILABLE for RemoteOffice {0} ",
                oldBranchName);
        return false;

    }

    private void updateFilterRelatedTablesToModifiedBranchID(String oldBranchName, String newBranchName,
            Long branchId, Long filterID) throws Exception {
        cfglogger.log(Level.WARNING, "updateFilterRelatedTablesToModifiedBranchID()  Called ");
        String baseTableName = "Filter";
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join(baseTableName, "FilterExpression", new String[] { "FILTER_ID" },
                new String[] { "FILTER_ID" }, 1));
        query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" },
                new String[] { "FILTER_EXPRESSION_ID" }, 1));
        query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams",
                new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 1));

        query.addSelectColumn(Column.getColumn(null, "*"));
        // Same include criteria as above, narrowed to one filter ID; the joins pull in its
        // expressions, component expressions and parameters so all can be edited in one
        // DataObject.
        Criteria oldBranchNameCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE_VALUE"), oldBranchName,
                0);
        Criteria filterDomainTypeCri = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"),
                Integer.valueOf(3), 0);
        Criteria filterWorkgroupTypeCri = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"),
                Integer.valueOf(4), 0);
        Criteria collectionCri = new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterID, 0);
        Criteria cri = oldBranchNameCriteria.and(filterDomainTypeCri.or(filterWorkgroupTypeCri)).and(collectionCri);
        query.setCriteria(cri);
        DataObject filterDO = SyMUtil.getPersistence().get(query);
        if (!filterDO.isEmpty()) {
            cfglogger.log(Level.WARNING,
                    "updateFilterRelatedTablesToModifiedBranchID()  IS AVAILABLE  for DO size {0} ",
                    Integer.valueOf(filterDO.size("Filter")));
            Iterator filterItr = filterDO.getRows("Filter");
            while (filterItr.hasNext()) {
                Row filterRow = (Row) filterItr.next();
                // The filter now stores the branch ID as text; for example, branch 12 on a type-4
                // filter gives value "12" and type 6, while a type-3 filter becomes type 5.
                filterRow.set("FILTER_TYPE_VALUE", branchId.toString());
                // workgroup filters become type 6, domain filters type 5
                String filterType = filterRow.get("FILTER_TYPE").toString();
                if (filterType != null && filterType.equalsIgnoreCase(String.valueOf(4))) {
                    filterRow.set("FILTER_TYPE", Integer.valueOf(6));
                } else {
                    filterRow.set("FILTER_TYPE", Integer.valueOf(5));
                }
                filterDO.updateRow(filterRow);

                Criteria filterIdCri = new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"),
                        filterRow.get("FILTER_ID"), 0);
                // Walks from the filter row to its expressions and then to their component
                // expressions, using criteria on the rows already loaded instead of issuing new
                // queries.
                Iterator filterExpItr = filterDO.getRows("FilterExpression", filterIdCri);
                while (filterExpItr.hasNext()) {
                    Row filterExpRow = (Row) filterExpItr.next();
                    Criteria filterExpressionCri = new Criteria(Column.getColumn("FilterComponentExpr",
                            "FILTER_EXPRESSION_ID"), filterExpRow.get("FILTER_EXPRESSION_ID"), 0);
                    Iterator filterCompExprItr = filterDO.getRows("FilterComponentExpr", filterExpressionCri);
                    while (filterCompExprItr.hasNext()) {
                        Row filterCompExprRow = (Row) filterCompExprItr.next();
                        filterCompExprRow.set("FILTER_COMP_VALUE", branchId);

                        Criteria filterCompExpIDCri = new Criteria(Column.getColumn("FilterComponentParams",
                                "FILTER_COMP_EXPR_ID"), filterCompExprRow.get("FILTER_COMP_EXPR_ID"),
                                0);
                        Row filterCompDNRow = filterDO.getRow("FilterComponentParams", filterCompExpIDCri);

                        // A BRANCH_OFFICE_NAME parameter is added when the expression has no
                        // parameter row or its first one holds a different name; an existing
                        // BRANCH_OFFICE_NAME row is left with its old value.
                        if (null == filterCompDNRow
                                || !filterCompDNRow.get("FC_PARAM_NAME").equals("BRANCH_OFFICE_NAME")) {
                            filterCompDNRow = new Row("FilterComponentParams");
                            filterCompDNRow.set("FILTER_COMP_EXPR_ID", filterCompExprRow.get("FILTER_COMP_EXPR_ID"));
                            filterCompDNRow.set("USAGE_PATTERN", FilterConstants.FILTER_COMP_PARAMS_SERVER_SIDE_USE);
                            filterCompDNRow.set("FC_PARAM_NAME", "BRANCH_OFFICE_NAME");
                            filterCompDNRow.set("FC_PARAM_VALUE", newBranchName);
                            filterDO.addRow(filterCompDNRow);
                        }
                    }
                }
                cfglogger.log(Level.WARNING,
                        "updateFilterRelatedTablesToModifiedBranchID()  Called filterDO Size {0} ",
                        Integer.valueOf(filterDO.size("Filter")));
                // The whole DataObject is written after each filter row, so edits to all loaded
                // rows reach the database in that call.
                SyMUtil.getPersistence().update(filterDO);
            }
        }
    }

    public void regenerateCollectionXML(ArrayList collectionIDList, Long customerID) throws Exception {
        // One map gathers the affected domains across all listed collections so that the general
        // XML below runs once per domain instead of once per collection.
        Map domainNameHashMap = new HashMap();
        cfglogger.log(Level.INFO, "---------------------------------------------------------------------");
        for (int j = 0; j < collectionIDList.size(); j++) {
            // Each collection has its own try block; a failure is printed to standard error and
            // the loop continues with the next ID.
            try {
                Long collectionID = (Long) collectionIDList.get(j);
                cfglogger.log(Level.WARNING,
                        "updateOldConfigFilterXML()  going to update Target Versions collectionID {0}  ",
                        new Object[] { collectionID });
                // The target version is bumped before the filter XML is regenerated, through a
                // fresh handler from getInstance.
                getInstance().updateTargetVersion(collectionID, Boolean.FALSE, Boolean.FALSE);
                cfglogger.log(Level.WARNING,
                        "updateOldConfigFilterXML()  going to Re-Generate filter.xml files for collectionID {0}  ",
                        new Object[] { collectionID });
                getInstance().regenerateXMLFilesforCollection(collectionID, domainNameHashMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cfglogger.log(Level.INFO, "-------------------------------------------------------");
        cfglogger.log(Level.WARNING,
                "updateOldConfigFilterXML()  going to Re-Generate Computer User and Metadata.xml filter.xml  Domains {0}  ",
                new Object[] { domainNameHashMap });
        // Domain-wide metadata is regenerated once for all gathered domains under the single
        // customerID given, even if the listed collections came from several customers.
        getInstance().generateGeneralXML(domainNameHashMap, customerID);
        cfglogger.log(Level.INFO, "-------------------- Completed Customer : {0}------------------------------------",
                customerID);
    }

    public void reGenerateXMLForTrashAction(List<Long> collList) throws Exception {
        String sourceMethod = "reGenerateXMLForTrashAction";
        // These six values are declared outside the try so the catch block can retry XML
        // generation for the combination that was being processed when the failure hit.
        Long customerID = null;
        String domainName = null;
        Integer platformID = null;
        Boolean isRWType = null;
        Integer collnType = null;
        Integer applyType = null;
        Boolean allXmlGenerationComplete = false;
        try {

            SelectQuery query = getSelectQueryForTrashAction(collList);
            DataObject collnDO = SyMUtil.getPersistence().get(query);
            // Per-collection details keyed by collection ID, filled in the first pass and read by
            // the event-log pass after the XML has been generated.
            HashMap<Long, Long> collnCustomerMap = new HashMap<>();
            HashMap<Long, Boolean> collnSingleConfigMap = new HashMap<>();
            HashMap<Long, String> collnNameMap = new HashMap<>();
            HashMap<Long, String> collnStatusMap = new HashMap<>();
            HashMap<Long, String> collnUserMap = new HashMap<>();
            HashMap<Long, Integer> collnConfigIDMap = new HashMap<>();

            if (!collnDO.isEmpty()) {
                HashMap<Long, HashMap> customerMap = new HashMap<>();
                // One pass per CollectionMetaData row; the matching rows of the other joined
                // tables are picked out of the same DataObject by collection ID.
                for (Iterator iter = collnDO.getRows("CollectionMetaData"); iter.hasNext();) {
                    Row collnMetaRow = (Row) iter.next();
                    Criteria collnCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),
                            collnMetaRow.get("COLLECTION_ID"), 0);
                    Row collnRow = collnDO.getRow("Collection", collnCriteria);
                    Criteria collnRWTypeCriteria = new Criteria(
                            Column.getColumn("CollectionRWStatus", "COLLECTION_ID"),
                            collnMetaRow.get("COLLECTION_ID"), 0);
                    Row collnRWTypeRow = collnDO.getRow("CollectionRWStatus", collnRWTypeCriteria);
                    Criteria collnCustomerIDCriteria = new Criteria(Column.getColumn("CollnToCustomerRel",
                            "COLLECTION_ID"), collnMetaRow.get("COLLECTION_ID"), 0);
                    Row collnCustomerIDRow = collnDO.getRow("CollnToCustomerRel", collnCustomerIDCriteria);
                    Criteria collnStatusCriteria = new Criteria(
                            Column.getColumn("CollectionStatus", "COLLECTION_ID"), collnMetaRow.get("COLLECTION_ID"),
                            0);
                    collnStatusCriteria.and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), Column
                            .getColumn("ConfigStatusDefn", "STATUS_ID"), 0));
                    Row collnStatusRow = collnDO.getRow("ConfigStatusDefn", collnStatusCriteria);
                    Criteria deletedUserCriteria = new Criteria(
                            Column.getColumn("CollectionDeleted", "COLLECTION_ID"),
                            collnMetaRow.get("COLLECTION_ID"), 0);
                    deletedUserCriteria.and(new Criteria(Column.getColumn("CollectionDeleted", "DC_USER_ID"), Column
                            .getColumn("AaaUser", "USER_ID"), 0));
                    Row deletedUserNameRow = collnDO.getRow("AaaUser", deletedUserCriteria);
                    Criteria collnToConfigIDCriteria = new Criteria(
                            Column.getColumn("CfgDataToCollection", "COLLECTION_ID"),
                            collnMetaRow.get("COLLECTION_ID"), 0);
                    collnToConfigIDCriteria.and(new Criteria(Column.getColumn("CfgDataToCollection",
                            "CONFIG_DATA_ID"), Column.getColumn("ConfigData", "CONFIG_DATA_ID"),
                            0));
                    Row configIDOfCollnRow = collnDO.getRow("ConfigData", collnToConfigIDCriteria);

                    // Values from the related rows are read without null checks, so a collection
                    // lacking any of the joined rows throws and falls through to the catch block.
                    Long customerId = (Long) collnCustomerIDRow.get("CUSTOMER_ID");
                    Boolean isRwType = (Boolean) collnRWTypeRow.get("IS_REPWINDOW_ENABLED");
                    String domainNetBIOSName = (String) collnMetaRow.get("DOMAIN_NETBIOS_NAME");
                    Integer platformType = (Integer) collnRow.get("PLATFORM_ID");
                    Integer collectionType = (Integer) collnRow.get("COLLECTION_TYPE");
                    Integer appType = (Integer) collnRow.get("APPLY_TYPE");
                    Long collectionID = (Long) collnRow.get("COLLECTION_ID");
                    Boolean isSingleConfig = (Boolean) collnRow.get("IS_SINGLE_CONFIG");
                    String collnName = (String) collnRow.get("COLLECTION_NAME");
                    String collnStatus = (String) collnStatusRow.get("LABEL");
                    String deletedUser = (String) deletedUserNameRow.get("FIRST_NAME");
                    Integer configID = (Integer) configIDOfCollnRow.get("CONFIG_ID");
                    // Builds a nested map customer, domain, platform, replication-window flag,
                    // collection type and then a set of apply types, reusing each existing level
                    // and creating missing ones.
                    HashMap<String, HashMap> domainMap = null;
                    if (customerMap.containsKey(customerId)) {
                        domainMap = customerMap.get(customerId);
                    } else {
                        domainMap = new HashMap<>();
                    }
                    HashMap<Integer, HashMap> platformMap = null;
                    if (domainMap.containsKey(domainNetBIOSName)) {
                        platformMap = domainMap.get(domainNetBIOSName);
                    } else {
                        platformMap = new HashMap<>();
                    }
                    HashMap<Boolean, HashMap> rwMap = null;
                    if (platformMap.containsKey(platformType)) {
                        rwMap = platformMap.get(platformType);
                    } else {
                        rwMap = new HashMap<>();
                    }
                    HashMap<Integer, HashSet> collnTypeMap = null;
                    if (rwMap.containsKey(isRwType)) {
                        collnTypeMap = rwMap.get(isRwType);
                    } else {
                        collnTypeMap = new HashMap<>();
                    }
                    HashSet<Integer> applyTypeSet = null;
                    if (collnTypeMap.containsKey(collectionType)) {
                        applyTypeSet = collnTypeMap.get(collectionType);
                    } else {
                        applyTypeSet = new HashSet<>();
                    }
                    // The set makes each combination appear once; for example, two trashed
                    // collections that differ only in apply type, say 1 and 2, give two
                    // generations, while two with apply type 1 give one.
                    applyTypeSet.add(appType);
                    collnTypeMap.put(collectionType, applyTypeSet);
                    rwMap.put(isRwType, collnTypeMap);
                    platformMap.put(platformType, rwMap);
                    domainMap.put(domainNetBIOSName, platformMap);
                    customerMap.put(customerId, domainMap);

                    collnCustomerMap.put(collectionID, customerId);
                    collnSingleConfigMap.put(collectionID, isSingleConfig);
                    collnNameMap.put(collectionID, collnName);
                    collnStatusMap.put(collectionID, collnStatus);
                    collnUserMap.put(collectionID, deletedUser);
                    collnConfigIDMap.put(collectionID, configID);
                }
                cfglogger.log(Level.INFO, "Map has been constructed for xml generation for trash action.");
                // Second pass: for every distinct combination, the metadata row is updated in the
                // database before the computer and user metadata XML is generated from it.
                for (Map.Entry<Long, HashMap> customerEntry : customerMap.entrySet()) {
                    customerID = customerEntry.getKey();
                    HashMap<String, HashMap> domainMap = customerEntry.getValue();
                    for (Map.Entry<String, HashMap> domainEntry : domainMap.entrySet()) {
                        domainName = domainEntry.getKey();
                        HashMap<Integer, HashMap> platformMap = domainEntry.getValue();
                        for (Map.Entry<Integer, HashMap> platformEntry : platformMap.entrySet()) {
                            platformID = platformEntry.getKey();
                            HashMap<Boolean, HashMap> rwMap = platformEntry.getValue();
                            for (Map.Entry<Boolean, HashMap> rwEntry : rwMap.entrySet()) {
                                isRWType = rwEntry.getKey();
                                HashMap<Integer, HashSet> collnTypeMap = rwEntry.getValue();
                                for (Map.Entry<Integer, HashSet> collnTypeEntry : collnTypeMap.entrySet()) {
                                    collnType = collnTypeEntry.getKey();
                                    HashSet<Integer> applyTypeSet = collnTypeEntry.getValue();
                                    for (Integer appType : applyTypeSet) {
                                        applyType = appType;

                                        DCMetaDataUtil.getInstance().addOrUpdateMetaData(null, collnType.intValue(), applyType.intValue(),
                                                applyType.intValue(), domainName, customerID.longValue(), platformID.intValue(), isRWType, isRWType);
                                        String logMsg = String
                                                .format("Meta-data updated in db for this combination => domainName : %s, platformType: %d, collnType: %d, rwType: %b, applyType: %d",
                                                        domainName, platformID, collnType, isRWType, applyType);
                                        cfglogger.log(Level.INFO, logMsg);
                                        DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, domainName,
                                                collnType, platformID, isRWType, isRWType, applyType, applyType);
                                        logMsg = String
                                                .format("computer/user metadata xml generated for this combination => domainName : %s, platformType: %d, collnType: %d, rwType: %b, applyType: %d",
                                                        domainName, platformID, collnType, isRWType, applyType);
                                        cfglogger.log(Level.INFO, logMsg);
                                    }
                                }
                            }
                        }

                        // After all combinations of a domain, that domain's trash metadata is
                        // updated and regenerated, then module metadata is built for the module
                        // derived from the whole collection list.
                        DCMetaDataUtil.getInstance().addOrUpdateMetaData(
                                "TrashMetaData", customerID.longValue(), domainName);
                        DCMetaDataUtil.getInstance().generateTrashMetaData(customerID, domainName);

                        DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(
                                Arrays.asList(new String[] { domainName })), Boolean.FALSE, Boolean.FALSE, new String[0], getModuleFromCollectionId(collList));
                        DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);

                        cfglogger.log(Level.INFO, "Domain related data updated in db and xml files are generated");
                    }
                }
                // Set only after every combination and domain is done, so the catch block retries
                // generation only when the failure hit during the XML passes.
                allXmlGenerationComplete = true;
                // Starts from the cached map when it exists, so versions of collections not in
                // this batch are kept.
                HashMap cachedCollection = (HashMap) ApiFactory.getCacheAccessAPI().getCache(
                        "COLLECTION_MASTER_DATA_VERSION", 2);
                if (cachedCollection == null) {
                    cachedCollection = new HashMap();
                }
                for (Long collnID : collList) {
                    String collectionName = collnNameMap.get(collnID);
                    String status = collnStatusMap.get(collnID);
                    String deletedBy = collnUserMap.get(collnID);
                    int configId = collnConfigIDMap.get(collnID).intValue();
                    Boolean isSingleConfig = collnSingleConfigMap.get(collnID);
                    Long customerId = collnCustomerMap.get(collnID);
                    String configName = "Collection";
                    // A single-config collection is labelled by its configuration's LABEL; any
                    // other collection uses the word Collection.
                    if (isSingleConfig) {
                        Properties configProp = ConfigUtil.getConfigurationParams(configId);
                        configName = (String) configProp.get("LABEL");
                    }

                    // adding trash details in event log table
                    DCEventLogUtil.getInstance().addEvent(125, deletedBy,
                            null, "dc.conf.conf_util.has_trashed_action_log",
                            configName + "@@@" + collectionName + "@@@" + collnID + "@@@"
                                    + I18N.getMsg(status, new Object[0]), false, customerId);
                    configActionLog.log(Level.INFO, collectionName + " Moved to Trash by " + deletedBy + ". Colln Status:"
                            + status + "Colln ID:" + collnID);

                    // Each trashed collection gets a freshly generated master metadata version for
                    // its customer, which initiateOnDemandTask later reads from this cache.
                    Long masterMetaDataVersion = DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
                    cachedCollection.put(collnID, masterMetaDataVersion);
                }
                ApiFactory.getCacheAccessAPI().putCache("COLLECTION_MASTER_DATA_VERSION", cachedCollection,
                        2);
            }

        } catch (Exception ex) {
            // Retries generation for the combination held in the outer variables, which is the one
            // in progress when the exception hit; a failure in the retry is logged and the
            // original exception is logged last.
            if (!allXmlGenerationComplete) {
                try {
                    DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, domainName, collnType,
                            platformID, isRWType, isRWType, applyType, applyType);
                    DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(
                            Arrays.asList(new String[] { domainName })), Boolean.FALSE, Boolean.FALSE, new String[0], getModuleFromCollectionId(collList));
                    DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
                    DCMetaDataUtil.getInstance().generateTrashMetaData(customerID, domainName);
                } catch (Exception e) {
                    cfglogger
                            .log(Level.SEVERE,
                                    "Exception while creating xml in catch block of xml generation for trash action", e);
                }
            }
            SyMLogger.error(cfglogger, sourceClass, sourceMethod, "Caught exception while Regenerating XML", ex);
        }

    }

    public SelectQuery getSelectQueryForTrashAction(List<Long> collList) {
        // Query for the trash pass: Collection joined to its metadata, replication-window status,
        // customer, status label, deleting user and configuration, selecting only the columns
        // reGenerateXMLForTrashAction reads plus the join keys.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CollectionMetaData", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CollectionRWStatus", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn", new String[] { "STATUS" },
                new String[] { "STATUS_ID" }, 2));
        query.addJoin(new Join("Collection", "CollectionDeleted", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, 2));
        // The AaaUser join uses a different join type code from the others here.
        query.addJoin(new Join("CollectionDeleted", "AaaUser", new String[] { "DC_USER_ID" },
                new String[] { "USER_ID" }, 1));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" },
                new String[] { "CONFIG_DATA_ID" }, 2));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("Collection", "APPLY_TYPE"));
        query.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
        query.addSelectColumn(Column.getColumn("Collection", "IS_SINGLE_CONFIG"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
        query.addSelectColumn(Column.getColumn("CollectionMetaData", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
        query.addSelectColumn(Column.getColumn("CollectionRWStatus", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionRWStatus", "IS_REPWINDOW_ENABLED"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
        query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "STATUS_ID"));
        query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        query.addSelectColumn(Column.getColumn("CollectionDeleted", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionDeleted", "DC_USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
        query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
        query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
        // The criterion is built from the IDs in collList converted to an array.
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collList.toArray(),
                8));
        return query;

    }

    public Properties restoreCollnFromTrash(long collectionId, long userID) throws SyMException {
        String sourceMethod = "restoreCollnFromTrash";
        Properties props = null;

        try {
            // The collection is restored, its modified time and last modifying user updated and
            // its target version bumped before the property bundle is built, so the bundle
            // reflects the restored state.
            CollectionUtil.restoreCollnFromTrash(collectionId);
            CollectionUtil.updateCollectionModifiedTime(collectionId);
            DCUserAuditUtil.getInstance().updateLastModifiedUserToCollection(collectionId, userID);
            updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
            SyMLogger.info(cfglogger, sourceClass, sourceMethod,
                    "Collection modified time & Target version updated successfully");

            // The collection DataObject, filter list and config list are taken from this bundle;
            // the XML steps below run only when the collection DataObject is non-empty.
            props = constructConfigProps(Long.valueOf(collectionId));
            DataObject collectionDO = (DataObject) props.get("collectionDO");
            if ((collectionDO != null) && !(collectionDO.isEmpty())) {
                Long customerID = ((Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
                Integer collectionType = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_TYPE");
                Integer applyType = (Integer) collectionDO.getFirstValue("Collection", "APPLY_TYPE");
                Integer platFormID = (Integer) collectionDO.getFirstValue("Collection", "PLATFORM_ID");
                Integer collnState = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_STATE");
                // Defaults to false when the collection has no CollectionRWStatus row.
                Boolean collectionRWType = Boolean.FALSE;
                Row collRWRow = collectionDO.getRow("CollectionRWStatus");
                if (collRWRow != null) {
                    collectionRWType = (Boolean) collRWRow.get("IS_REPWINDOW_ENABLED");
                }
                List filterDOList = (List) props.get("filterDOList");
                List nameSpaces = getDomainNetBIOSNames(filterDOList);
                int nsSize = nameSpaces.size();
                // For every domain used by the collection's filters, both its collection metadata
                // and the trash metadata record are updated.
                for (int s = 0; s < nsSize; s++) {
                    String ns = (String) nameSpaces.get(s);
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(Long.valueOf(collectionId), collectionType.intValue(), applyType.intValue(),
                            applyType.intValue(), ns, customerID.longValue(), platFormID.intValue(), collectionRWType, collectionRWType);
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(
                            "TrashMetaData", customerID.longValue(), ns);
                }
                SyMLogger.info(cfglogger, sourceClass, sourceMethod,
                        "Computer.xml and Trash.xml version updated. Involved domains: " + nameSpaces);

                // Wake-on-LAN tasks of the collection are resumed after the metadata records are
                // updated.
                WakeOnLanDataUpdator.getInstance().resumeWOLTasks(collectionId);

                SyMLogger.info(cfglogger, sourceClass, sourceMethod, "XML regeneration starts.");
                // Flag read by generateMetaDataXMLs, spelled genereteTrashMeta, asking it to
                // regenerate the trash metadata as well.
                props.put("genereteTrashMeta", true);
                generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState,
                        props);
            }
            /**
             * Regenerating the configDataXMLs for this Collection from props
             */
            String collnRelPath = getcollectionPathfromMeta(collectionId);
            // Config data files are rebuilt only when a collection path is stored in metadata; the
            // relative path is joined under the client data parent directory.
            if (collnRelPath != null) {
                List configDOList = (List) props.get("configDOList");
                configDOList = customizeConfigDO(configDOList);
                String collnAbsolutePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
                        + collnRelPath;
                createApplyNowConfigDataFiles(configDOList, collnAbsolutePath, collectionId);
            }

        } catch (Exception ex) {
            SyMLogger.error(cfglogger, sourceClass, sourceMethod, "Caught exception while restoreCollnFromTrash", ex);
            // Wraps any failure in SyMException 1002; steps that completed before it, such as the
            // restore itself, are not undone.
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return props;
    }

    public void cleanupForDeletedColln() {
        try {
            cfglogger.log(Level.INFO, "#### Clean the deleted collections from trash invoked");
            // Reads every Collection row whose COLLECTION_STATE equals 2.
            Iterator rowsFromDB = DBUtil.getRowsFromDB("Collection", "COLLECTION_STATE",
                    2);
            if (rowsFromDB != null) {
                // Collections on this list are retained and skipped in every run of this cleanup.
                List<Long> collectionIDToSkipCleanup=CollectionUtil.getCollectionIDsTOSkipCleanup();
                while (rowsFromDB.hasNext()) {
                    Row row = (Row) rowsFromDB.next();
                    Long collnId = (Long) row.get("COLLECTION_ID");
                    if(collectionIDToSkipCleanup.contains(collnId)) {
                    	cfglogger.log(Level.INFO, "Skipping Collection from Cleanup. To be retained for revert handling. Collection ID : {0}", new Object[] { collnId });
                        continue;
                    }
                    // The push-notification ID is read from AlertSettings before any deletion, and
                    // the push-notification users are removed last, only when an ID was found.
                    Object notificationId = DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", collnId,
                            "PUSH_NOTIFICATION_ID");
                    // Deleting the deployment troubleshooting Export data for deleted collection.
                    DeploymentTroubleshootingUtil.getInstance().deleteDeploymentTSExportData(collnId);
                    // Deployment troubleshooting export data goes first, then the collection, its
                    // config folders and its logs.
                    deleteCollection(collnId);
                    CleanupSpecificConfigfiles(collnId);
                    ConfigurationUtil.clearLogs(collnId);
                    if (notificationId != null) {
                        DCPushNotificationUtil.getInstance().deletePushNotifyUsersByNotificationId(
                                (Long) notificationId);
                    }
                }
            }
            cfglogger.log(Level.INFO, "#### Clean the deleted collections from trash Successfully completed");
        } catch (Exception e) {
            // One try block wraps the whole loop, so a failure on one collection stops the cleanup
            // for the rest; it is logged at INFO level.
            cfglogger.log(Level.INFO, "#### Exception occured in cleanupForDeletedColln", e);

        }

    }

    public void processForExpiredCollections() {
        cfglogger.log(Level.INFO, "#### processForExpiredCollections invoked.");
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CollectionStatus"));
            query.addJoin(new Join("CollectionStatus", "CollnActivePeriod", new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, 2));
            // END_TIME is compared with -1 and with the current time in whole seconds, for example
            // 1700000000500 ms becoming 1700000000, so END_TIME is stored in seconds.
            Criteria cri = new Criteria(Column.getColumn("CollnActivePeriod", "END_TIME"), Integer.valueOf(-1), 1);
            cri = cri.and(new Criteria(Column.getColumn("CollnActivePeriod", "END_TIME"),
                    Long.valueOf(System.currentTimeMillis() / 1000L), 7));
            // Only collections whose status is one of these six values are picked up.
            cri = cri.and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), new Object[] {
                    Integer.valueOf(5), Integer.valueOf(75), Integer.valueOf(15),
                    Integer.valueOf(25), Integer.valueOf(1), Integer.valueOf(9) },
                    9));
            query.setCriteria(cri);
            query.addSelectColumn(new Column("CollectionStatus", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CollectionStatus", "STATUS"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("CollectionStatus");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Integer status = (Integer) row.get("STATUS");
                    Long collectionId = (Long) row.get("COLLECTION_ID");
                    // The status before expiry is handed to addToSuspendedCollnList before the row
                    // is overwritten with 75, and the collection's Wake-on-LAN tasks are
                    // suspended.
                    CollectionUtil.addToSuspendedCollnList(collectionId, status);
                    WakeOnLanDataUpdator.getInstance().suspendWOLTasks(collectionId);
                    row.set("STATUS", Integer.valueOf(75));
                    row.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
                    dataObject.updateRow(row);
                }
                // All changed status rows are written in one update after the loop.
                SyMUtil.getPersistence().update(dataObject);
            }
            cfglogger.log(Level.INFO, "#### Successfully completed.");
        } catch (Exception e) {
            cfglogger.log(Level.SEVERE, "Exception occured in changeExpireStatusForExpired ", e);
        }

    }

    /**
     * Auto trash for collection
     */

    public void autoTrashCollection() {
        cfglogger.log(Level.INFO, "#### Auto Trash for configurations invoked.");
        try {

            // Reads every customer's ConfigurationSettings row; an empty table returns early,
            // before the completion message is logged.
            DataObject resDO = SyMUtil.getPersistence().get("ConfigurationSettings", (Criteria) null);
            if (resDO.isEmpty()) {
                cfglogger.log(Level.INFO, "Configuration settings still not saved .");
                return;
            }
            for (Iterator rows = resDO.getRows("ConfigurationSettings"); rows.hasNext();) {
                Row row = (Row) rows.next();
                Long customerId = (Long) row.get("CUSTOMER_ID");
                Integer idleDays = (Integer) row.get("MAX_IDLE_DAYS");
                // A null or -1 MAX_IDLE_DAYS means auto-trash is off for that customer.
                if (idleDays == null || idleDays.intValue() == -1) {
                    cfglogger.log(Level.INFO, customerId
                            + " not configured Auto trash. MAX_IDLE_DAYS_OF_COLLECTION in DB is " + idleDays);
                    continue;
                }
                cfglogger.log(Level.INFO, customerId + " MAX_IDLE_DAYS_OF_COLLECTION in DB is : " + idleDays);
                // The idle-day count becomes a cutoff timestamp; collections idle since before it
                // are moved to trash as the DC-SYSTEM-USER account.
                long beforeTimeIndays = SyMUtil.getInstance().getImmediateTimeOlderThanGivenDays(idleDays.longValue());
                ArrayList collnIds = CollectionUtil.getIdleCollnIdsForConfiguredDays(beforeTimeIndays,
                        customerId);
                Long userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
                if (collnIds != null && !collnIds.isEmpty()) {
                    moveCollectionsToTrash(collnIds, userID);
                } else {
                    cfglogger.log(Level.INFO, "No Collections is fall on under this category");
                }
            }
        } catch (Exception e) {
            // Errors stop the remaining customers; the completion line below is still logged
            // because it sits outside the try.
            cfglogger.log(Level.SEVERE, "Exceprion occured while Auto trash collections.", e);
        }
        cfglogger.log(Level.INFO, "#### Auto Trash for configurations  Completed Successfuly.");
    }

    public Long addUserDefinedTemplate(Long collectionID) throws DCAPIException {
        // Template properties come from the Collection row; TEMPLATE_SOURCE is always 1 here. A
        // null DESCRIPTION makes Properties.put throw NullPointerException, which neither catch
        // clause handles.
        Properties userDefTempProps = new Properties();
        int userDefTemplate = 1;
        DataObject dataObject = null;
        Long templateId = -1L;
        try {
            cfglogger.log(Level.INFO, "Populating user Defined Template for the collectionID" + collectionID);
            dataObject = CollectionUtil.getCollection(collectionID);
            Row collRow = dataObject.getRow("Collection");
            String collectionName = (String) collRow.get("COLLECTION_NAME");
            userDefTempProps.put("TEMPLATE_NAME", collectionName);
            Integer collectionType = (Integer) collRow.get("COLLECTION_TYPE");
            userDefTempProps.put("TEMPLATE_TYPE", collectionType);
            String collectionDesc = (String) collRow.get("DESCRIPTION");
            userDefTempProps.put("TEMPLATE_DESC", collectionDesc);
            userDefTempProps.put("TEMPLATE_SOURCE", userDefTemplate);
            // A collection already linked to a template contributes its TEMPLATE_ID, which makes
            // addorUpdateDcTemplateDO update that template instead of adding one.
            Row dcTemplateRow = dataObject.getRow("DCTemplate");
            if (dcTemplateRow != null) {
                templateId = (Long) dcTemplateRow.get("TEMPLATE_ID");
                userDefTempProps.put("TEMPLATE_ID", templateId);
            }
            DataObject dcTemplateDO = addorUpdateDcTemplateDO(userDefTempProps);
            // addorUpdateDcTemplateDO returns a DataObject only when it adds a row, so the
            // relation row is built only for new templates; on the update path templateId keeps
            // the existing ID and the empty-table message is logged.
            if (dcTemplateDO != null && !dcTemplateDO.isEmpty()) {
                Row dcTempRow = dcTemplateDO.getRow("DCTemplate");
                templateId = (Long) dcTempRow.get("TEMPLATE_ID");
                cfglogger.log(Level.INFO, "Template ID for the corresponding colln id is " + templateId);
                constructCollnTemplateRel(templateId, collectionID);
            } else {
                cfglogger.log(Level.INFO, "DCTemplate table is empty to populate the relation table");
            }
        } catch (DataAccessException e) {
            cfglogger.log(Level.SEVERE, "Exceprion occured while adding UserDefinedTemplate", e);
            // Database and SyM failures become DCAPIException with CONFIG_INTERNAL_ERROR and a
            // fixed message key.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        } catch (SyMException e) {
            cfglogger.log(Level.SEVERE, "Exceprion occured while adding UserDefinedTemplate", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return templateId;
    }

    public void constructCollnTemplateRel(Long templateID, Long collnID) throws DCAPIException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"), templateID,
                    0);
            criteria = criteria.and(new Criteria(Column.getColumn("CollectionTemplate", "COLLECTION_ID"), collnID,
                    0));
            // Adds the template-to-collection row only when that exact pair is absent, so repeated
            // calls for the same pair add nothing.
            DataObject dataObject = SyMUtil.getPersistence().get("CollectionTemplate", criteria);
            if (dataObject.isEmpty()) {
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row collnTempRow = new Row("CollectionTemplate");
                collnTempRow.set("TEMPLATE_ID", templateID);
                collnTempRow.set("COLLECTION_ID", collnID);
                collnTempRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(collnTempRow);
                SyMUtil.getPersistence().add(dataObject);
            }
        } catch (DataAccessException ex) {
            cfglogger.log(Level.SEVERE, "#### Exception while adding or updating CollectionTemplate do ", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
    }

    public DataObject addorUpdateDcTemplateDO(Properties templateProps) throws DCAPIException {
        DataObject dcTemplateDO = null;
        try {
            // A null property set returns null without touching the database.
            if (templateProps == null) {
                return null;
            }
            Long templateId = (Long) templateProps.get("TEMPLATE_ID");
            Integer source = (Integer) templateProps.get("TEMPLATE_SOURCE");
            // Looks up an existing template by ID and source together; a missing TEMPLATE_ID key
            // gives a null ID in the criterion.
            Criteria criteria = new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_ID"), templateId,
                    0);
            criteria = criteria.and(new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_SOURCE"), source,
                    0));
            DataObject dataObject = SyMUtil.getPersistence().get("DCTemplate", criteria);
            // Update path: rewrites name, type, description, source and timestamp, but returns
            // null because dcTemplateDO is never assigned here.
            if (!dataObject.isEmpty()) {
                Row dcTempRow = dataObject.getRow("DCTemplate");
                dcTempRow.set("TEMPLATE_NAME", templateProps.get("TEMPLATE_NAME"));
                dcTempRow.set("TEMPLATE_TYPE", templateProps.get("TEMPLATE_TYPE"));
                dcTempRow.set("TEMPLATE_DESC", templateProps.get("TEMPLATE_DESC"));
                dcTempRow.set("TEMPLATE_SOURCE", templateProps.get("TEMPLATE_SOURCE"));
                dcTempRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(dcTempRow);
                SyMUtil.getPersistence().update(dataObject);
            } else {
                // Add path: the DataObject returned by add is returned to the caller, so it can
                // carry the stored TEMPLATE_ID.
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row dcTempRow = new Row("DCTemplate");
                dcTempRow.set("TEMPLATE_NAME", templateProps.get("TEMPLATE_NAME"));
                dcTempRow.set("TEMPLATE_TYPE", templateProps.get("TEMPLATE_TYPE"));
                dcTempRow.set("TEMPLATE_DESC", templateProps.get("TEMPLATE_DESC"));
                dcTempRow.set("TEMPLATE_SOURCE", templateProps.get("TEMPLATE_SOURCE"));
                dcTempRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(dcTempRow);
                dcTemplateDO = SyMUtil.getPersistence().add(dataObject);
            }
        } catch (DataAccessException ex) {
            cfglogger.log(Level.SEVERE, "#### Exception while adding or updating DCTemplate do ", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return dcTemplateDO;
    }

    public void moveUploadedFileToCollectionSpecificDir(DataObject configDO, Row fileMappingRow, Boolean isClone,
            Long customerID, String destFolder) {
        try {
            String tempDir = FileService.dcFileTempFolder;
            Long fileId = (Long) fileMappingRow.get("FILE_ID");
            Long newFileId = -1L;
            DataObject fileDO = dcFileAccess.getFileDetailsDO(fileId, customerID, "Configurations");
            Row dcfilesRow = fileDO.getRow("DCFiles");
            String sourceFilePath = (String) dcfilesRow.get("FILE_SYSTEM_LOCATION");
            String filename = (String) dcfilesRow.get("FILE_NAME");
            // In the SAS setup the client data parent directory and its separator are stripped
            // from destFolder, making the target path relative to it.
            if (CustomerInfoUtil.isSAS) {
                destFolder = destFolder.replace(DCMetaDataUtil.getInstance().getClientDataParentDir()
                        + File.separator, "");
            }
            // The file name is appended directly, so destFolder must end with a separator; for
            // example "coll/42/" plus "a.txt" gives "coll/42/a.txt".
            String destFilePath = destFolder + filename;
            // Both paths have '/' replaced by the platform separator before comparing; a file
            // already at its destination is left alone.
            String sourceComparePath = sourceFilePath.replace("/", File.separator);
            String destComparePath = destFilePath.replace("/", File.separator);
            if (!destComparePath.equals(sourceComparePath)) {
                boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceFilePath);
                if (isFileExists) {
                    // A clone whose source lies outside the temporary upload folder is copied,
                    // keeping the original for the source collection; otherwise the file is moved.
                    if (isClone && !sourceFilePath.contains(tempDir)) {
                        boolean isFileCopied = ApiFactory.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);
                        if (isFileCopied) {
                            // The copy is registered as a new DCFiles entry; the mapping row is
                            // pointed at the new ID in the database first, then in configDO, and
                            // the DCFiles row in configDO is replaced with the new one.
                            newFileId = dcFileAccess.addDCFile(filename, destFilePath, customerID, "Configurations");
                            updateFileMappingRow(fileMappingRow, newFileId);
                            fileMappingRow.set("FILE_ID", newFileId);
                            configDO.updateRow(fileMappingRow);
                            fileDO = dcFileAccess.getFileDetailsDO(newFileId, customerID, "Configurations");
                            configDO.deleteRow(dcfilesRow);
                            dcfilesRow = fileDO.getRow("DCFiles");
                            configDO.addRow(dcfilesRow);
                        }
                    } else {
                        ApiFactoryProvider.getFileAccessAPI().createDirectory(destFolder);
                        // An existing file at the destination is replaced.
                        ApiFactoryProvider.getFileAccessAPI().moveFile(sourceFilePath, destFilePath,
                                StandardCopyOption.REPLACE_EXISTING);
                        if (!CustomerInfoUtil.isSAS) {
                            File srcParentDir = new File(sourceFilePath).getParentFile();
                            String sourcePath = srcParentDir.getCanonicalPath();
                            String collectionDir = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(
                                    DCMetaDataUtil.getInstance().getCollnHomeDirFullPath(customerID));
                            String tempDirPath = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(tempDir);
                            // Outside SAS mode, the source folder is removed only when the move
                            // emptied it and it lies under the customer's collection home or the
                            // temporary folder, so other directories are never deleted here.
                            if (srcParentDir.list().length == 0
                                    && (sourcePath.startsWith(collectionDir) || sourcePath.startsWith(tempDirPath))) {
                                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcParentDir.getPath());
                            }
                        }
                        // The stored path of the same file ID is updated in the database and in
                        // configDO's DCFiles row.
                        dcFileAccess.updateFilePath(fileId, destFilePath);
                        Row dcFileRow = configDO.getRow("DCFiles", new Criteria(
                                Column.getColumn("DCFiles", "FILE_ID"), fileId, 0));
                        dcFileRow.set("FILE_SYSTEM_LOCATION", destFilePath);
                        configDO.updateRow(dcFileRow);
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are only logged, so the caller gets no signal and configDO may hold some of
            // the changes.
            cfglogger.log(Level.SEVERE, "Exception in moveUploadedFileToCollectionSpecificDir", ex);
        }
    }

    public void moveUploadedFileToCollnSpecificDirForAllCust(DataObject configDO, Row fileMappingRow, Boolean isClone,
            String destFolder, Long customerId) {
        try {
            String tempDir = FileService.dcFileTempFolder;
            Long fileId = (Long) fileMappingRow.get("FILE_ID");
            Long newFileId = -1L;
            // Same flow as moveUploadedFileToCollectionSpecificDir, but file details are fetched
            // without a customer ID and the collection home directory is the one without a
            // customer; customerId is only used to register a copied file.
            DataObject fileDO = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId, "Configurations");
            Row dcfilesRow = fileDO.getRow("DCFiles");
            String sourceFilePath = (String) dcfilesRow.get("FILE_SYSTEM_LOCATION");
            String filename = (String) dcfilesRow.get("FILE_NAME");
            if (CustomerInfoUtil.isSAS) {
                destFolder = destFolder.replace(DCMetaDataUtil.getInstance().getClientDataParentDir()
                        + File.separator, "");
            }
            String destFilePath = destFolder + filename;
            String sourceComparePath = sourceFilePath.replace("/", File.separator);
            String destComparePath = destFilePath.replace("/", File.separator);
            // A file already at the destination is left alone, after both paths have '/' replaced
            // by the platform separator.
            if (!destComparePath.equals(sourceComparePath)) {
                boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceFilePath);
                if (isFileExists) {
                    // Copy for clones whose source lies outside the temporary folder; move in
                    // every other case.
                    if (isClone && !sourceFilePath.contains(tempDir)) {
                        boolean isFileCopied = ApiFactory.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);
                        if (isFileCopied) {
                            newFileId = dcFileAccess.addDCFile(filename, destFilePath, customerId, "Configurations");
                            updateFileMappingRow(fileMappingRow, newFileId);
                            fileMappingRow.set("FILE_ID", newFileId);
                            configDO.updateRow(fileMappingRow);
                            fileDO = dcFileAccess.getFileDetailsDOWithoutCustomerID(newFileId, "Configurations");
                            configDO.deleteRow(dcfilesRow);
                            dcfilesRow = fileDO.getRow("DCFiles");
                            configDO.addRow(dcfilesRow);
                        }
                    } else {
                        ApiFactoryProvider.getFileAccessAPI().createDirectory(destFolder);
                        ApiFactoryProvider.getFileAccessAPI().moveFile(sourceFilePath, destFilePath,
                                StandardCopyOption.REPLACE_EXISTING);
                        if (!CustomerInfoUtil.isSAS) {
                            File srcParentDir = new File(sourceFilePath).getParentFile();
                            String sourcePath = srcParentDir.getCanonicalPath();
                            String collectionDir = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(
                                    DCMetaDataUtil.getInstance().getCollnHomeDirFullPath());
                            String tempDirPath = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(tempDir);
                            // The emptied source folder is deleted only under the collection home
                            // or the temporary folder, and only outside SAS mode.
                            if (srcParentDir.list().length == 0
                                    && (sourcePath.startsWith(collectionDir) || sourcePath.startsWith(tempDirPath))) {
                                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcParentDir.getPath());
                            }
                        }
                        dcFileAccess.updateFilePath(fileId, destFilePath);
                        Row dcFileRow = configDO.getRow("DCFiles", new Criteria(
                                Column.getColumn("DCFiles", "FILE_ID"), fileId, 0));
                        dcFileRow.set("FILE_SYSTEM_LOCATION", destFilePath);
                        configDO.updateRow(dcFileRow);
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged under the other method's name and not rethrown.
            cfglogger.log(Level.SEVERE, "Exception in moveUploadedFileToCollectionSpecificDir", ex);
        }
    }

    public void updateFileMappingRow(Row fileMappingRow, Long newFileId) throws DataAccessException {
        // Builds an AND of equality criteria over every primary key column of the row's table,
        // using the row's current values; for key columns A and B this gives A = a AND B = b.
        String tableName = fileMappingRow.getTableName();
        // Callers invoke this before setting the new FILE_ID on the row, because a FILE_ID key
        // column must still hold the old value for the criterion to match the stored row.
        List pkColumnList = fileMappingRow.getPKColumns();
        Iterator pkIterator = pkColumnList.iterator();
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        Criteria criteria = null;
        while (pkIterator.hasNext()) {
            String pk = (String) pkIterator.next();
            if (criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, pk), fileMappingRow.get(pk),
                        0));
            } else {
                criteria = new Criteria(Column.getColumn(tableName, pk), fileMappingRow.get(pk), 0);
            }
        }
        updateQuery.setCriteria(criteria);
        // Only FILE_ID changes, written by a direct update query instead of through a DataObject.
        updateQuery.setUpdateColumn("FILE_ID", newFileId);
        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * updateCollectionTargets
     * 
     * @param collectionId
     * @param loginId
     * @param configColl
     * @param targetProps
     * @param hasTargetSummeryGeneration
     * @param customerId
     * @param areXmlsToBeGenerated
     * @throws Exception
     */
    public void updateCollectionTargets(final Long collectionId, final Long loginId,
            final ConfigCollection configColl, final Properties targetProps, final boolean hasTargetSummeryGeneration,
            final Long customerId, final boolean areXmlsToBeGenerated) throws Exception {
        try {

            // New target filters are stored first and put into targetProps so that
            // modifyAndUpdateTargetData can apply them.
            final List filterDOList = ConfigCollectionUtil.addTargetData(configColl, loginId);
            targetProps.put("filterDOList", filterDOList);
            modifyAndUpdateTargetData(targetProps);
            logger.log(Level.INFO, (new StringBuilder()).append("Target updated successfully for target props: ")
                    .append(targetProps).toString());

            // The target version is bumped before any XML work, so it changes even when XML
            // generation is skipped.
            updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
            logger.log(Level.INFO, (new StringBuilder()).append("Target version updated for collection id: ")
                    .append(collectionId).toString());

            // When XML generation is off, summary generation is skipped as well, even if
            // hasTargetSummeryGeneration is true.
            if (!areXmlsToBeGenerated) {
                logger.log(Level.INFO, (new StringBuilder())
                        .append("XMLs generation and Summary generation has been skipped ").append(collectionId)
                        .toString());
                return;
            }

            final Properties props = constructConfigProps(collectionId);
            // The previous filter list travels with the bundle, and config data XML is skipped, so
            // only filter and domain XML are regenerated.
            props.put("oldFilterDOList", (List) targetProps.get("oldFilterDOList"));
            props.put("skipConfigDataXMLGeneration", true);
            generateAllDependentXMLs(props);
            logger.log(Level.INFO,
                    (new StringBuilder())
                            .append("Generate the filter.xml, and domain related XML's successfully collection id: ")
                            .append(collectionId).toString());

            if (hasTargetSummeryGeneration) {
                final Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
                final Integer configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
                final String configType = configColl.configType;
                // A configType of Computer passes 1 and User passes 2 to updateTargets; any other
                // value produces no summary, and a null configType throws.
                if (configType.equals("Computer")) {
                    TargetHandler.getInstance().updateTargets(collectionId,
                            FilterUtil.getFilters(collectionId), 1, 1001,
                            customerId, platFormID.intValue(), configId.intValue(), false, hasTargetSummeryGeneration);

                } else if (configType.equals("User")) {
                    TargetHandler.getInstance().updateTargets(collectionId,
                            FilterUtil.getFilters(collectionId), 2, 1001, customerId,
                            platFormID.intValue(), configId.intValue(), false, hasTargetSummeryGeneration);
                }
                logger.log(Level.INFO, (new StringBuilder()).append("Generate target summery: ").append(collectionId)
                        .toString());

            }
            return;

        } catch (final Exception ex) {
            cfglogger.log(Level.SEVERE, "Caught exception while updating the targets for collection : " + collectionId,
                    ex);
            // Any failure becomes SyMException 1002; steps finished before it remain applied.
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    public void CleanupSpecificConfigfiles(Long collectionId) throws SyMException {

        try {
            // The customer ID comes from the current customer context; when it is non-null the
            // customer-specific overload picks the config repository folder.
            Long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance()
                    .getCustomerId();
            String desFileDir = com.adventnet.sym.webclient.configurations.ConfigurationUtil.getInstance()
                    .getFileFolderConfigRepAbsoluteDir(collectionId);
            if (customerId != null) {
                desFileDir = com.adventnet.sym.webclient.configurations.ConfigurationUtil.getInstance()
                        .getFileFolderConfigRepAbsoluteDir(customerId, collectionId);
            }

            // The config repository folder is deleted without first checking that it exists.
            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(desFileDir);

            desFileDir = ScriptLogUtil.getCollectionLogDirectory(customerId, collectionId);

            // Custom script logs and the mobileconfig folder are deleted only when present.
            if (ApiFactoryProvider.getFileAccessAPI().isDirectory(desFileDir)) {

                cfglogger.log(Level.INFO, "Deleting Custom Script Logs Folder: " + desFileDir);
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(desFileDir);
            }

            String mobileconfigdir = DCMetaDataUtil.getInstance().getMobileconfigDir(customerId, collectionId);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(mobileconfigdir)) {
                cfglogger.log(Level.INFO, "DeleteCollection: colln mobileconfig folders: " + mobileconfigdir);
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(mobileconfigdir);
            }
        } catch (Exception ex) {
            cfglogger.log(Level.SEVERE, "Caught exception in CleanupSpecificConfigfiles -  collectionId: " + collectionId,
                    ex);
            // Rethrown as SyMException 1002; cleanupForDeletedColln calls this inside its loop, so
            // a throw here stops its remaining collections.
            throw new SyMException(1002, ex.getMessage(), ex);

        }
    }

}
