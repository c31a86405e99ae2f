/*
 * Provides the database-backed helpers behind the configuration screens and APIs. They list
 * configurations, targets, firewall ports and rules, services, scripts, browser items and dynamic
 * variables, manage templates and their collections, and check uploaded files and wireless
 * certificates. Almost every method builds a SelectQuery from Criteria and Joins, fetches a
 * DataObject through the persistence layer and copies the rows into HashMap or Hashtable entries
 * for the caller. Failures go one of two ways: list and add methods wrap them in DCAPIException,
 * while lookup helpers log them and return a sentinel such as null, -1, 0, an empty string or an
 * empty collection, which callers must check. The class holds no state of its own, so methods can
 * be called in any order. The template delete path depends on reading a template's collection id
 * and name before its rows are removed.
 */
package com.me.dc.configuration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigQueryUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.service.config.CustomScriptConfig;
import com.me.dc.configuration.api.v1.service.config.WifiConfig;
import com.me.dc.configuration.api.v1.util.ConfigTemplateUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.dc.softwaredeployment.api.v1.service.config.SoftwareConfig;
import com.me.dc.softwaredeployment.api.v1.service.config.WindowsSoftwareConfig;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields; the loggers out and configActionLogger and helpers such as
 * getPlatformIdfromStr, toMap, getData and getWirelessProfileName are not declared here, so they
 * come from the SingleConfigUtilCore hierarchy.
 */
public class SingleConfigUtil extends SingleConfigUtilCore {

    /**
     * Private so that outside code can only obtain instances through getInstance.
     */
    private SingleConfigUtil() {

    }

    /**
     * Builds a new object on every call instead of caching one; since the class keeps no instance
     * state, any two instances behave the same.
     */
    public static SingleConfigUtil getInstance() {
        return new SingleConfigUtil();
    }

    /**
     * Looks up the OS_PLATFORM stored for the config id in ConfigToPlatformRel and returns -1 when
     * no row matches or the query throws, so callers must treat -1 as "unknown". If several rows
     * share the config id, only the first value read is returned.
     */
    public int getPlatformIdFromConfigId(Integer configId) {
        int platformId = -1;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigToPlatformRel"));
        Criteria criteria = new Criteria(Column.getColumn("ConfigToPlatformRel", "CONFIG_ID"), configId, 0);
        Column column = new Column("ConfigToPlatformRel", "CONFIG_ID");
        query.addSelectColumn(column);
        column = new Column("ConfigToPlatformRel", "OS_PLATFORM");
        query.addSelectColumn(column);
        query.setCriteria(criteria);

        try {
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // The cast assumes OS_PLATFORM holds an Integer; a different type raises a
                // ClassCastException, which the catch below logs, leaving -1.
                platformId = (Integer) dataObject.getFirstValue("ConfigToPlatformRel", "OS_PLATFORM");
            }
        }
        catch (Exception ex) {
            out.log(Level.WARNING, "Exception is occurred at getPlatformIdFromConfigId", ex);
        }
        return platformId;
    }

    /**
     * Builds the data for the target definition screen: the target types offered and the values
     * for each, both taken as JSON from TargetGenerationUtil and turned into maps, plus the
     * domains mapped to more than one server. Any failure inside the try becomes an INTERNAL_ERROR
     * DCAPIException.
     */
    public Map getDefineTargetDetails(String platformName, String configType, DCUser dcUser) throws DCAPIException {
        Map defineTargetMap = new HashMap();
        // Resolved before the try block, so an exception from the platform lookup or from dcUser
        // reaches the caller unchanged instead of being wrapped as an internal error.
        Integer platformId = getPlatformIdfromStr(platformName);
        Long loginId = dcUser.getLoginID();
        JSONObject targetTypes;
        JSONObject targetValues;
        try {
            targetTypes = TargetGenerationUtil.getTargetTypesList(loginId, configType, platformId);
            targetValues = TargetGenerationUtil.uiDataForTargetDefinition(loginId, configType, platformId);
            // toMap turns the JSONObject into nested Maps so the result can be serialized with the
            // other entries of the response map.
            defineTargetMap.put("targetTypes", toMap(targetTypes));
            defineTargetMap.put("targetValues", toMap(targetValues));
            defineTargetMap.put("domainsMappedWithMultipleDS", TargetGenerationUtil.getDomainsMappedWithMultipleRO());
            configActionLogger.log(Level.INFO, "Getting define target Data");
            return defineTargetMap;
        }
        catch (Exception ex) {
            configActionLogger.log(Level.WARNING, "Caught exception while retrieving define target Data : ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Builds prefilled target data for one resource id by wrapping it in a one-element list for
     * generateTargetJsonFromResIDListNewPayload. The result is returned under the single key
     * "targetData".
     */
    public Map getAutoPopulateTargetData(String type, Long targetID, DCUser dcUser) throws DCAPIException {
        ArrayList<Long> targets = new ArrayList<Long>();
        targets.add(targetID);
        Long loginID = dcUser.getLoginID();
        Map autoPopulateTargetData = new HashMap();
        try {
            JSONObject targetJSON = TargetGenerationUtil.getInstance()
                    .generateTargetJsonFromResIDListNewPayload(type, targets, loginID);
            autoPopulateTargetData.put("targetData", toMap(targetJSON));
            configActionLogger.log(Level.INFO, "Getting define target Data for auto population");
            return autoPopulateTargetData;
        }
        catch (Exception ex) {
            configActionLogger.log(Level.WARNING, "Caught exception while retrieving define target Data : ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Produces a unique-looking configuration name by reading a stored numeric counter, adding
     * one, saving it back and appending it to a fixed prefix. For example, a stored suffix of "7"
     * is saved as "8" and the method returns "ResourceActionScript8".
     */
    public String getResourceActionScriptConfigName() {
        String paramName = "resourceActionScriptSuffix";
        String configNamePrefix = "ResourceActionScript";
        String configurationSuffix = com.adventnet.sym.server.util.SyMUtil.getSyMParameter(paramName);
        // Nothing catches here: a missing or non-numeric stored suffix makes parseInt throw
        // NumberFormatException to the caller, and the counter is left unchanged.
        int suffixInt = Integer.parseInt(configurationSuffix);
        ++suffixInt;
        // The new value is saved before the name is returned, so the next call continues from it
        // instead of handing out the same number again.
        com.adventnet.sym.server.util.SyMUtil.updateSyMParameter(paramName, suffixInt + "");
        configActionLogger.log(Level.INFO, "Getting the ResourceActionScript Name : " + configNamePrefix + suffixInt);
        return configNamePrefix + suffixInt;
    }

    /**
     * Creates or updates the CollectionExtn row for a collection. Each argument carries a "leave
     * alone" sentinel: templateID -1, cloneType -1, isDeployImmediately false and targetCount 0
     * are not written. For example, (5, -1, 2, false, 0) stores only COLLECTION_ID 5 and
     * CLONED_CONFIG_TYPE 2 on insert. Failures are only logged, so the caller cannot tell whether
     * the row was saved.
     */
    public static void addConfigExtnDetails(final long collectionID, final long templateID, final int cloneType, final boolean isDeployImmedialtely,
            final int targetCount) {
        try {
            out.log(Level.INFO, "Inside addConfigExtnDetails method...");

            final Criteria criteria1 = new Criteria(Column.getColumn("CollectionExtn", "COLLECTION_ID"), collectionID, 0);
            final DataObject collnDO = DataAccess.get("CollectionExtn", criteria1);
            // No row for the collection yet: a new row is built with only the non-sentinel columns
            // and added.
            if (collnDO.isEmpty()) {
                final Row collnRow = new Row("CollectionExtn");
                collnRow.set("COLLECTION_ID", collectionID);
                if (templateID != -1L) {
                    collnRow.set("TEMPLATE_TYPE", templateID);
                }
                if (cloneType != -1) {
                    collnRow.set("CLONED_CONFIG_TYPE", cloneType);
                }
                if (isDeployImmedialtely) {
                    collnRow.set("IS_DEPLOY_IMMEDIATELY", isDeployImmedialtely);
                }
                if (targetCount != 0) {
                    collnRow.set("DEPLOY_IMMEDIATE_TARGET_COUNT", targetCount);
                }
                collnDO.addRow(collnRow);
                DataAccess.add(collnDO);
            }
            else {
                // A row already exists: only non-sentinel arguments overwrite columns. Because
                // false is a sentinel, this method can set IS_DEPLOY_IMMEDIATELY to true but never
                // reset it to false.
                final Row collnRow = collnDO.getFirstRow("CollectionExtn");
                if (templateID != -1L) {
                    collnRow.set("TEMPLATE_TYPE", templateID);
                }
                if (cloneType != -1) {
                    collnRow.set("CLONED_CONFIG_TYPE", cloneType);
                }
                if (isDeployImmedialtely) {
                    collnRow.set("IS_DEPLOY_IMMEDIATELY", isDeployImmedialtely);
                }
                if (targetCount != 0) {
                    collnRow.set("DEPLOY_IMMEDIATE_TARGET_COUNT", targetCount);
                }
                collnDO.updateRow(collnRow);
                DataAccess.update(collnDO);
            }
        }
        catch (final Exception ex) {
            out.log(Level.WARNING, "Caught exception in addConfigExtnDetails.", ex);
        }
    }

    /**
     * Returns the enabled configurations visible to the product edition and the user's roles, each
     * as a map with configId, configType, configName, the localized label and platformId. The list
     * is sorted by that localized label. Any failure becomes a CONFIG_INTERNAL_ERROR
     * DCAPIException.
     */
    public List getConfigurationsList(final String platformName, final String configType, final DCUser dcUser) throws DCAPIException {

        List sortedConfigList = null;
        try {
            final DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
            final String productType = dcLicenseHandler.getProductType();
            final int platform = this.getPlatformIdfromStr(platformName);
            SelectQuery query = new SelectQueryImpl(Table.getTable("Configuration"));
            // Joins each Configuration to its params (for the label key), its scope (for the
            // enabled and edition flags) and its platform relation, all through CONFIG_ID.
            Join join = new Join("Configuration", "ConfigurationParams", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 2);
            query.addJoin(join);
            join = new Join("ConfigurationParams", "ConfigurationScope", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 2);
            query.addJoin(join);
            join = new Join("Configuration", "ConfigToPlatformRel", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 2);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ConfigurationScope", "IS_ENABLED"), (Object) Boolean.TRUE, 0);
            // The type and platform filters apply only when neither platformName nor configType is
            // "all". When they apply, a config matches if its type equals configType or is
            // USER_COMPUTER, ignoring case, and it is on the resolved platform.
            if (!platformName.equalsIgnoreCase("all") && !configType.equalsIgnoreCase("all")) {
                criteria = criteria.and(new Criteria(Column.getColumn("Configuration", "CONFIG_TYPE"), (Object) configType, 0, false)
                        .or(new Criteria(Column.getColumn("Configuration", "CONFIG_TYPE"), (Object) "USER_COMPUTER", 0, false)));
                criteria = criteria.and(new Criteria(Column.getColumn("ConfigToPlatformRel", "OS_PLATFORM"), (Object) platform, 0));
            }
            // Six product types filter on SHOW_IN_PROF_EDITION and "Standard" filters on
            // SHOW_IN_STD_EDITION. Any other product type adds no edition filter, so only the
            // enabled flag and the optional type and platform filters restrict the list.
            if (productType.equals("Professional") || productType.equals("Enterprise") || productType.equalsIgnoreCase("UEM") || productType.equals("Patch")
                    || productType.equals("Tools_Standard") || productType.equals("Tools_Professional")) {
                criteria = criteria.and(new Criteria(Column.getColumn("ConfigurationScope", "SHOW_IN_PROF_EDITION"), (Object) Boolean.TRUE, 0));
            }
            else if (productType.equals("Standard")) {
                criteria = criteria.and(new Criteria(Column.getColumn("ConfigurationScope", "SHOW_IN_STD_EDITION"), (Object) Boolean.TRUE, 0));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(new Column("Configuration", "CONFIG_ID"));
            query.addSelectColumn(new Column("Configuration", "CONFIG_NAME"));
            query.addSelectColumn(new Column("Configuration", "CONFIG_TYPE"));
            query.addSelectColumn(new Column("ConfigurationScope", "CONFIG_ID"));
            query.addSelectColumn(new Column("ConfigurationScope", "IS_ENABLED"));
            query.addSelectColumn(new Column("ConfigurationParams", "CONFIG_ID"));
            query.addSelectColumn(new Column("ConfigurationParams", "LABEL"));
            query.addSelectColumn(new Column("ConfigToPlatformRel", "CONFIG_ID"));
            query.addSelectColumn(new Column("ConfigToPlatformRel", "OS_PLATFORM"));
            // This sort uses the raw label keys; the list is sorted again after the keys are
            // translated, because translated text can order differently.
            query.addSortColumn(new SortColumn(Column.getColumn("ConfigurationParams", "LABEL"), true));
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator iter = dataObject.getRows("Configuration");
            final ArrayList list = new ArrayList();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Integer configId = (Integer) row.get("CONFIG_ID");
                final HashMap hash = new HashMap();
                hash.put("configId", configId);
                hash.put("configType", row.get("CONFIG_TYPE"));
                if (row != null) {
                    final String configname = (String) row.get("CONFIG_NAME");
                    // Skip configurations the user has no role for
                    if (((configname.equalsIgnoreCase("WINDOWS_INSTALLER") || configname.equalsIgnoreCase("MAC_INSTALLER")
                            || configname.equalsIgnoreCase("LINUX_INSTALLER")) && !dcUser.isUserInRole("SWDeploy_Write"))
                            || ((configType.equalsIgnoreCase("Computer") && configname.equalsIgnoreCase("SERVICEPACK_INSTALL"))
                                    || ((configType.equalsIgnoreCase("Computer") || configType.equalsIgnoreCase("all"))
                                            && (configname.equalsIgnoreCase("PATCH_INSTALL") || configname.equalsIgnoreCase("MAC_PATCH_INSTALL")
                                                    || configname.equalsIgnoreCase("LINUX_PATCH_INSTALL"))
                                            && !dcUser.isUserInRole("PatchMgmt_Write")))
                            || (configname.equalsIgnoreCase("SECURE_USB") && !dcUser.isUserInRole("SecUSB_Epr"))
                            || (configname.equalsIgnoreCase("FILE_BACKUP") && !dcUser.isUserInRole("Config_Epr"))) {
                        // Whether a row is skipped follows the grouping of this condition. The
                        // installer names require SWDeploy_Write. The three patch names with
                        // configType Computer or all require PatchMgmt_Write. SECURE_USB requires
                        // SecUSB_Epr and FILE_BACKUP requires Config_Epr. SERVICEPACK_INSTALL with
                        // configType Computer is skipped whatever the user's roles.
                        continue;
                    }
                    hash.put("configName", configname);
                }
                // The params and platform rows are matched back to this configuration by CONFIG_ID
                // within the same fetched DataObject, so no further query is run per row.
                Criteria crit = new Criteria(Column.getColumn("ConfigurationParams", "CONFIG_ID"), (Object) configId, 0);
                row = dataObject.getRow("ConfigurationParams", crit);
                if (row != null) {
                    // The LABEL column holds an I18N key; the sort below compares the translated
                    // text stored here.
                    hash.put("label", I18N.getMsg(row.get("LABEL").toString(), new Object[0]));
                }
                crit = new Criteria(Column.getColumn("ConfigToPlatformRel", "CONFIG_ID"), (Object) configId, 0);
                row = dataObject.getRow("ConfigToPlatformRel", crit);
                if (row != null) {
                    hash.put("platformId", row.get("OS_PLATFORM"));
                }
                list.add(hash);
            }
            // Order by the localized label
            sortedConfigList = new ArrayList();
            // Selection sort: each pass scans the remaining maps for the smallest label by
            // String.compareTo and moves it to the result. Ties keep the earlier entry, and the
            // comparison is case-sensitive, so uppercase letters sort before lowercase. For
            // example, labels [b, a, c] are taken out in the order a (index 1), then b, then c.
            while (!list.isEmpty()) {
                String labelVal = "";
                int indexVal = 0;
                for (int i = 0; i < list.size(); ++i) {
                    final HashMap hash2 = (HashMap) list.get(i);
                    final String label = (String) hash2.get("label");
                    if (i == 0) {
                        labelVal = label;
                    }
                    else if (labelVal.compareTo(label) > 0) {
                        labelVal = label;
                        indexVal = i;
                    }
                }
                sortedConfigList.add(list.remove(indexVal));
            }
            configActionLogger.log(Level.FINEST, "GetConfigurations list for type : " + configType + " is :" + list);
        }
        catch (Exception e) {
            configActionLogger.log(Level.WARNING, "DataAccessException has occured while getting configurations list of type :" + configType, e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return sortedConfigList;
    }

    /**
     * Loads every configuration data DataObject linked to a collection through
     * CfgDataToCollection, in ascending ORDER_OF_EXECUTION. A collection with no links yields an
     * empty list. Every failure, including those from getConfigurationDO, is rethrown as a
     * SyMException with code 1001.
     */
    public static List getConfigurations(final Long collectionId) throws SyMException {
        out.log(Level.INFO, "getConfigurations() invoked with collection id: " + collectionId);

        final List configList = new ArrayList();
        try {
            final String relTblName = "CfgDataToCollection";

            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table(relTblName));
            final Column col = Column.getColumn(relTblName, "COLLECTION_ID");
            selectQuery.addSelectColumn(new Column(null, "*"));

            final Criteria criteria = new Criteria(col, (Object) collectionId, 0);
            selectQuery.setCriteria(criteria);

            // The sort sets the order of the returned list, which callers can use as the order in
            // which the configurations run.
            final SortColumn sortColumn = new SortColumn("CfgDataToCollection", "ORDER_OF_EXECUTION", true);
            selectQuery.addSortColumn(sortColumn);

            final DataObject collRelDO = SyMUtil.getPersistence().get(selectQuery);
            if (!collRelDO.isEmpty()) {
                final Iterator rows = collRelDO.getRows(relTblName);
                while (rows.hasNext()) {
                    final Row row = (Row) rows.next();

                    final Long cfgDataId = (Long) row.get("CONFIG_DATA_ID");
                    // Each config data id gets its own query from getConfigurationDO, so a
                    // collection with n configurations costs one query plus n more.
                    configList.add(getConfigurationDO(cfgDataId));
                }
            }
        }
        catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Error while retrieving configurations for collection id: " + collectionId, ex);
            throw new SyMException(1001, (Throwable) ex);
        }
        catch (Exception ex2) {
            out.log(Level.SEVERE, "Error while retrieving configurations for collection id: " + collectionId, ex2);
            throw new SyMException(1001, ex2);
        }
        out.log(Level.FINEST, "Returning ConfigData list for given collectionId: " + collectionId);

        return configList;
    }

    /**
     * Fetches one configuration's full data by first reading the CONFIG_ID of its ConfigData row
     * and letting ConfigQueryUtil build the query shape for that config id, then restricting it to
     * the given CONFIG_DATA_ID. Any failure, including a missing ConfigData row, is rethrown as a
     * SyMException with code 1001.
     */
    public static DataObject getConfigurationDO(final Long configDataId) throws SyMException {
        SelectQuery query = null;
        try {
            final Integer configType = (Integer) DBUtil.getValueFromDB("ConfigData", "CONFIG_DATA_ID", (Object) configDataId, "CONFIG_ID");
            query = ConfigQueryUtil.getConfigDataQuery(configType);
            final Column col = Column.getColumn("ConfigData", "CONFIG_DATA_ID");
            final Criteria criteria = new Criteria(col, (Object) configDataId, 0);
            query.setCriteria(criteria);
            // Adds a select-all column on top of the query built by ConfigQueryUtil, so every
            // column of the joined tables is fetched.
            query.addSelectColumn(new Column((String) null, "*"));
            out.log(Level.FINEST, "Config Select Query: " + query + " for fetching configuration with config data id: " + configDataId);
            final DataObject resultDO = SyMUtil.getPersistence().get(query);
            return resultDO;
        }
        catch (Exception ex) {
            out.log(Level.WARNING, "Caught Exception while retrieving ConfigData for given configDataId: " + configDataId + " query used: " + query, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Records the template in SDPMappedDCTemplate with the current time, unless a row for it
     * already exists, in which case nothing is written. Returns the DataObject read or written, or
     * null if the lookup itself threw. An insert failure is only logged.
     */
    public DataObject addSDPMappedDCTemplate(Long templateID) {
        DataObject resultDO = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("SDPMappedDCTemplate", "TEMPLATE_ID"), (Object) templateID, 0);
            resultDO = SyMUtil.getPersistence().get("SDPMappedDCTemplate", criteria);
            if (resultDO.isEmpty()) {
                final Row mapRow = new Row("SDPMappedDCTemplate");
                mapRow.set("TEMPLATE_ID", (Object) templateID);
                mapRow.set("DB_UPDATED_TIME", (Object) System.currentTimeMillis());
                resultDO.addRow(mapRow);
                SyMUtil.getPersistence().add(resultDO);
            }
            else {
                out.log(Level.INFO, "Template id has been already published to sdp : " + templateID);
            }
        }
        catch (final Exception ex) {
            out.log(Level.SEVERE, "Caught exception while adding templateid to sdp details : " + templateID, ex);
        }
        return resultDO;
    }

    /**
     * Removes the SDPMappedDCTemplate rows of the template. Returns true both when rows were
     * deleted and when none existed, and false only when an exception was caught.
     */
    public Boolean removeSDPMappedDCTemplate(Long templateID) {
        Boolean isDeleted = true;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("SDPMappedDCTemplate", "TEMPLATE_ID"), (Object) templateID, 0);
            final DataObject resultDO = SyMUtil.getPersistence().get("SDPMappedDCTemplate", criteria);
            if (!resultDO.isEmpty()) {
                // The delete is driven by the same criterion as the lookup, so it removes every
                // mapping row for that template id, not just the first.
                SyMUtil.getPersistence().delete(criteria);
            }
            else {
                out.log(Level.INFO, "No such Template Id is published to sDP : " + templateID);
            }
        }
        catch (final Exception ex) {
            isDeleted = false;
            out.log(Level.SEVERE, "Caught exception while adding templateid to sdp details : " + templateID, ex);
        }
        return isDeleted;
    }

    /**
     * Single-id convenience form; wraps the id in an immutable one-element list for the list
     * overload.
     */
    public DataObject getTemplateDO(long templateID) {
        List<Long> templateIDs = Collections.singletonList(templateID);
        return getTemplateDO(templateIDs);
    }

    /**
     * Fetches the DCTemplate rows for the ids together with their CollectionTemplate rows, which
     * give each template's collection. Returns null if the query throws, so callers that call
     * isEmpty on the result end up in their own catch blocks in that case.
     */
    public DataObject getTemplateDO(List<Long> templateIds) {
        DataObject resultDO = null;
        try {
            final String baseTableName = "DCTemplate";
            final Table baseTable = Table.getTable(baseTableName);
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            query.addJoin(
                    new Join(baseTableName, "CollectionTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 2));
            final Column resCol = Column.getColumn("DCTemplate", "TEMPLATE_ID");
            // The whole id array is passed as one criterion value, so any number of templates is
            // fetched with a single query.
            final Criteria cri = new Criteria(resCol, (Object) templateIds.toArray(), 8);
            query.setCriteria(cri);
            query.addSelectColumn(new Column("DCTemplate", "TEMPLATE_ID"));
            query.addSelectColumn(new Column("DCTemplate", "TEMPLATE_NAME"));
            query.addSelectColumn(new Column("DCTemplate", "TEMPLATE_SOURCE"));
            query.addSelectColumn(new Column("CollectionTemplate", "TEMPLATE_ID"));
            query.addSelectColumn(new Column("CollectionTemplate", "COLLECTION_ID"));
            resultDO = SyMUtil.getPersistence().get(query);
        }
        catch (final DataAccessException exp) {
            out.log(Level.WARNING, "DataAccessException while getting template DO ...", (Throwable) exp);
        }
        catch (final Exception exp2) {
            out.log(Level.WARNING, "Exception while getting template DO ...", exp2);
        }
        return resultDO;
    }

    /**
     * Reports whether an SDPMappedDCTemplate row exists for the template. Returns false when no
     * row exists and also when the lookup throws.
     */
    public Boolean isTemplatePublishedtoSDP(long templateID) {
        Boolean isPublished = false;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("SDPMappedDCTemplate", "TEMPLATE_ID"), (Object) templateID, 0);
            final DataObject resultDO = SyMUtil.getPersistence().get("SDPMappedDCTemplate", criteria);
            if (!resultDO.isEmpty()) {
                isPublished = true;
            }
            else {
                out.log(Level.INFO, "No such Template Id is published to sDP : " + templateID);
            }
        }
        catch (final Exception ex) {
            isPublished = false;
            out.log(Level.SEVERE, "Caught exception while adding templateid to sdp details : " + templateID, ex);
        }
        return isPublished;
    }

    /**
     * Returns the template's TEMPLATE_NAME, or an empty string when the template is not found.
     * When getTemplateDO returns null after a failure, the isEmpty call throws and the catch below
     * also yields the empty string.
     */
    public String getCfgTemplateName(Long templateid) {
        String templateName = "";
        try {
            final DataObject templateDO = this.getTemplateDO(templateid);
            if (!templateDO.isEmpty()) {
                final Row row = templateDO.getRow("DCTemplate");
                templateName = (String) row.get("TEMPLATE_NAME");
            }
        }
        catch (Exception e) {
            out.log(Level.SEVERE, "Caught exception while getTemplateNameFromId ", e);
        }
        return templateName;
    }

    /**
     * Checks an uploaded file's extension against the list allowed for three config ids. Any other
     * config id leaves the list empty, so every file is rejected. The method returns FALSE on a
     * missing extension, a disallowed extension or an exception.
     */
    public static Boolean validateConfigFileType(final Integer configId, final Long dcFileID, final Long customerID) {
        try {
            String fileExtension = "";
            final FileAccess dcFileAccess = new FileAccess();
            final String fileName = dcFileAccess.getFileName(dcFileID, customerID, "Configurations");
            // The extension is the text after the last dot: "a.b.p12" splits into [a, b, p12] and
            // gives "p12". A name with no dot, such as "cert", yields the whole name as its
            // extension, which then fails the list check.
            final String[] fileTokens = fileName.split("\\.");

            if (fileTokens.length > 0) {
                fileExtension = fileTokens[fileTokens.length - 1];
            }
            if (!fileExtension.isEmpty()) {

                List<String> applicableExtensions = new ArrayList<String>();

                switch (configId) {
                    case 135: {
                        applicableExtensions = Arrays.asList("cer", "crt", "p12", "pfx");
                        break;
                    }
                    case 137: {
                        applicableExtensions = Arrays.asList("otf", "ttf", "fon", "zip");
                        break;
                    }
                    case 411: {
                        applicableExtensions = Arrays.asList("otf", "ttf");
                        break;
                    }
                }
                // contains is case-sensitive, so "CER" or "Pfx" is rejected even though "cer" and
                // "pfx" are accepted.
                if (!applicableExtensions.contains(fileExtension)) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
        }
        catch (Exception e) {
            out.log(Level.SEVERE, "Caught Exception while file type validation", e);
        }
        return Boolean.FALSE;
    }

    /**
     * Only status 1 triggers target validation through TargetUtil; every other status counts as
     * valid without inspecting configFieldsMap.
     */
    public static boolean validateSingleConfiguration(final Map configFieldsMap, final int status) {
        Boolean valid = true;
        if (status == 1) {
            valid = TargetUtil.validateTarget(configFieldsMap);
        }
        return valid;
    }

    /**
     * Lists firewall port entries with their id, name, number, protocol, a combined display name,
     * dependent services and category. Every failure becomes a CONFIG_INTERNAL_ERROR
     * DCAPIException.
     */
    public List getWinFirewallPortList(final Long customerID) throws DCAPIException {
        List winFirewallList = new ArrayList();
        try {
            final SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("FirewallEntry"));
            sq.addJoin(new Join("FirewallEntry", "FirewallEntryToCustomerRel", new String[] { "FIREWALL_ID" }, new String[] { "FIREWALL_ID" }, 1));
            // With a customer id, entries match when they are related to that customer or meet the
            // INPUT_TYPE condition against 1, joined by OR. With a null customer id no criteria
            // are set and every entry is listed.
            if (customerID != null) {
                final Criteria criteria = new Criteria(Column.getColumn("FirewallEntryToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
                final Criteria commonPortsCriteria = new Criteria(Column.getColumn("FirewallEntry", "INPUT_TYPE"), (Object) 1, 1);
                sq.setCriteria(criteria.or(commonPortsCriteria));
            }
            sq.addSelectColumn(new Column((String) null, "*"));
            final DataObject fireDO = SyMUtil.getPersistence().get(sq);
            final Iterator iter = fireDO.getRows("FirewallEntry");
            while (iter.hasNext()) {
                final Hashtable firewallPortProps = new Hashtable();
                final Row portRow = (Row) iter.next();
                firewallPortProps.put("firewallId", portRow.get("FIREWALL_ID"));
                final String portName = (String) portRow.get("PORT_FRIENDLY_NAME");
                final String port = (String) portRow.get("PORT");
                final String protocol = (String) portRow.get("PROTOCOL");
                firewallPortProps.put("portName", portName);
                firewallPortProps.put("portNumber", port);
                firewallPortProps.put("protocol", protocol);
                // The display text joins number, name and protocol in that order; for example port
                // "80", name "Web" and protocol "TCP" give "80 - Web - TCP".
                firewallPortProps.put("displayName", port + " - " + portName + " - " + protocol);
                firewallPortProps.put("dependentServices", portRow.get("DEPENDENT_SERVICES"));
                firewallPortProps.put("category", portRow.get("CATEGORY"));
                winFirewallList.add(firewallPortProps);
                configActionLogger.log(Level.FINEST, "Getting predefined firewall list : " + winFirewallList);
            }
        }
        catch (Exception exp) {
            configActionLogger.log(Level.WARNING, "Caught exception while getting predefined firewall list", exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return winFirewallList;
    }

    /**
     * Adds a user-defined firewall port and, when a customer id is given, relates it to that
     * customer. Returns a Hashtable whose status is "success", or "User input is Empty" for a null
     * map. A name that already exists raises a PRECONDITION_FAILED DCAPIException.
     */
    public Hashtable addFirewallPort(final Map portMap) throws DCAPIException {
        final Hashtable returnHash = new Hashtable();
        try {

            if (portMap == null) {
                returnHash.put("status", "User input is Empty");
                return returnHash;
            }
            final String portName = (String) portMap.get("portName");
            final String portNumber = (String) portMap.get("portNumber");
            final String protocol = (String) portMap.get("protocol");
            final String dependentService = (String) portMap.get("dependentService");
            final Long customerID = (portMap.get("customerID") != null) ? Long.valueOf(portMap.get("customerID").toString()) : null;

            final SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("FirewallEntry"));
            sq.addJoin(new Join("FirewallEntry", "FirewallEntryToCustomerRel", new String[] { "FIREWALL_ID" }, new String[] { "FIREWALL_ID" }, 1));
            // The name clash check matches PORT_FRIENDLY_NAME among entries with INPUT_TYPE 2 or
            // entries related to this customer, so a name only clashes with those entries and not
            // with other customers' private ports.
            final Criteria criteria = new Criteria(Column.getColumn("FirewallEntry", "PORT_FRIENDLY_NAME"), (Object) portName, 0);
            final Criteria commonPortsCriteria = new Criteria(Column.getColumn("FirewallEntry", "INPUT_TYPE"), (Object) 2, 0);
            final Criteria customerCriteria = new Criteria(Column.getColumn("FirewallEntryToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
            sq.setCriteria(criteria.and(commonPortsCriteria.or(customerCriteria)));
            sq.addSelectColumn(Column.getColumn((String) null, "*"));
            int recordCount = DBUtil.getRecordCount(sq);
            if (recordCount > 0) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.FIREWALL_PORT_ALREADY_EXISTS,
                        "Firewall Port already exist", new String[0]);
            }

            final Row firewallRow = new Row("FirewallEntry");
            firewallRow.set("PORT_FRIENDLY_NAME", (Object) portName);
            firewallRow.set("PORT", (Object) portNumber);
            firewallRow.set("PROTOCOL", (Object) protocol);
            firewallRow.set("DEPENDENT_SERVICES", (Object) dependentService);
            // New entries are saved with category "Standard" and no INPUT_TYPE set here.
            firewallRow.set("CATEGORY", (Object) "Standard");
            configActionLogger.log(Level.FINEST, "FirewallEntry row constructed...");

            final DataObject firewallDO = DataAccess.constructDataObject();
            firewallDO.addRow(firewallRow);

            if (customerID != null) {
                final Row portCustomerrelRow = new Row("FirewallEntryToCustomerRel");
                // The relation row copies whatever the new entry row holds for FIREWALL_ID, and
                // both rows go into the same DataObject, so a single add call stores the entry and
                // its customer link together.
                portCustomerrelRow.set("FIREWALL_ID", (Object) firewallRow.get("FIREWALL_ID"));
                portCustomerrelRow.set("CUSTOMER_ID", (Object) customerID);
                firewallDO.addRow(portCustomerrelRow);
            }

            SyMUtil.getPersistence().add(firewallDO);

            returnHash.put("status", "success");
            return returnHash;
        }
        catch (DCAPIException ex) {
            throw ex;
        }
        catch (final Exception ex2) {
            configActionLogger.log(Level.WARNING, "Caught exception while adding firewall entry", ex2);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Returns the distinct, non-empty firewall rule group names used in the customer's
     * configurations, found by walking FirewallRule up through config data items and collections
     * to the customer relation. Because the query sorts by GROUP_NAME, the list comes out in that
     * order.
     */
    public List getWinFirewallGroupList(final Long customerID) throws DCAPIException {
        final List groupsList = new ArrayList();
        try {
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("FirewallRule"));
            query.addJoin(new Join("FirewallRule", "ConfigDataItem", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" },
                    2));
            query.addJoin(new Join("ConfigDataItem", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            if (customerID != null) {
                final Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
                query.setCriteria(criteria);
            }
            query.addSelectColumn(new Column((String) null, "*"));
            query.addSortColumn(new SortColumn(new Column("FirewallRule", "GROUP_NAME"), true));
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            final Iterator iter = dataObject.getRows("FirewallRule");
            while (iter.hasNext()) {
                final Row ruleRow = (Row) iter.next();
                final String groupName = (String) ruleRow.get("GROUP_NAME");
                // Empty names are skipped. contains is case-sensitive, so names differing only in
                // case are both kept.
                if (!groupName.equalsIgnoreCase("") && !groupsList.contains(groupName)) {
                    groupsList.add(groupName);
                }
            }
            configActionLogger.log(Level.FINEST, "Getting Firewall Group list : " + groupsList);
        }
        catch (Exception exp) {
            configActionLogger.log(Level.WARNING, "Caught exception while getting Firewall Group list ", exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return groupsList;
    }

    /**
     * Same walk and filtering as the group list, but over RULE_NAME, giving distinct, non-empty
     * rule names in sorted order. With a null customer id, rules from every customer are returned.
     */
    public List getWinFirewallRuleList(final Long customerID) throws DCAPIException {
        final List rulesList = new ArrayList();
        try {
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("FirewallRule"));
            query.addJoin(new Join("FirewallRule", "ConfigDataItem", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" },
                    2));
            query.addJoin(new Join("ConfigDataItem", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            if (customerID != null) {
                final Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
                query.setCriteria(criteria);
            }
            query.addSelectColumn(new Column((String) null, "*"));
            query.addSortColumn(new SortColumn(new Column("FirewallRule", "RULE_NAME"), true));
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            final Iterator iter = dataObject.getRows("FirewallRule");
            while (iter.hasNext()) {
                final Row ruleRow = (Row) iter.next();
                final String ruleName = (String) ruleRow.get("RULE_NAME");
                if (!ruleName.equalsIgnoreCase("") && !rulesList.contains(ruleName)) {
                    rulesList.add(ruleName);
                }
            }
        }
        catch (Exception exp) {
            out.log(Level.WARNING, "Caught exception while getting firewall rule list", exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return rulesList;
    }

    /**
     * Lists service entries for the customer and the common ones, each with id, name, display
     * name, description and input type. Every failure becomes a CONFIG_INTERNAL_ERROR
     * DCAPIException.
     */
    public List getWinServicesList(final Long customerID) throws DCAPIException {
        List winServicesList = new ArrayList();
        try {
            final SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("ServiceEntry"));
            sq.addJoin(new Join("ServiceEntry", "ServiceEntryToCustomerRel", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" }, 1));
            // As with firewall ports, a null customer id sets no criteria and lists every service
            // entry.
            if (customerID != null) {
                final Criteria criteria = new Criteria(Column.getColumn("ServiceEntryToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
                final Criteria commonServiceCriteria = new Criteria(Column.getColumn("ServiceEntry", "INPUT_TYPE"), (Object) 1, 1);
                sq.setCriteria(criteria.or(commonServiceCriteria));
            }
            sq.addSelectColumn(new Column((String) null, "*"));
            final DataObject servDO = SyMUtil.getPersistence().get(sq);
            final Iterator iter = servDO.getRows("ServiceEntry");
            while (iter.hasNext()) {
                final Hashtable servicesProps = new Hashtable();
                final Row servRow = (Row) iter.next();
                servicesProps.put("serviceID", servRow.get("SERVICE_ID"));
                servicesProps.put("serviceName", servRow.get("SERVICE_NAME"));
                String displayName = (String) servRow.get("DISPLAY_NAME");
                String description = (String) servRow.get("DESCRIPTION");
                Integer inputType = (Integer) servRow.get("INPUT_TYPE");
                // Rows with INPUT_TYPE 2 store I18N keys in DISPLAY_NAME and DESCRIPTION, so those
                // are translated; other rows keep the text as stored.
                if ((int) servRow.get("INPUT_TYPE") == 2) {
                    displayName = I18N.getMsg(displayName, new Object[0]);
                    description = I18N.getMsg(description, new Object[0]);
                }
                servicesProps.put("displayName", displayName);
                servicesProps.put("description", description);
                servicesProps.put("inputType", inputType);
                winServicesList.add(servicesProps);
            }
            configActionLogger.log(Level.FINE, "Getting the predefined services list : " + winServicesList);
        }
        catch (Exception exp) {
            configActionLogger.log(Level.WARNING, "Caught exception while getting services list : ", exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return winServicesList;
    }

    /**
     * Returns one page of scripts from the script repository visible to the customer, optionally
     * restricted to one platform and to names matching a filter. For Windows scripts, stored
     * arguments are decoded back to plain text. The filter must not be null, since its isEmpty
     * call would throw before any query runs.
     */
    public List getScriptList(final String platformName, final Long customerID, final Integer offset, final Integer limit, final String filter)
            throws DCAPIException {
        List scriptList = null;
        try {
            Integer platformID;
            // "All" in any case maps to 0, which later widens the platform criterion to platform
            // ids 1, 2 and 3 instead of one platform.
            if ("All".equalsIgnoreCase(platformName)) {
                platformID = 0;
            }
            else {
                platformID = this.getPlatformIdfromStr(platformName);
            }
            scriptList = new ArrayList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            query.addJoin(new Join("ScriptRepo", "ScriptRepoToCustomerRel", new String[] { "SCRIPT_ID" }, new String[] { "SCRIPT_ID" }, 1));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_ID"));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_NAME"));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_ARGS"));
            query.addSelectColumn(new Column("ScriptRepo", "EXIT_CODE"));
            query.addSelectColumn(new Column("ScriptRepo", "DESCRIPTION"));
            query.addSelectColumn(new Column("ScriptRepo", "OS_PLATFORM"));
            query.addSelectColumn(new Column("ScriptRepo", "ENC_TYPE"));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_MUL_EXIT_CODE"));
            query.addSelectColumn(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"));
            query.addSortColumn(new SortColumn(new Column("ScriptRepo", "SCRIPT_NAME"), true));
            // A script is visible if it is marked for all customers or is related to this
            // customer.
            Criteria allCustomerCriteria = new Criteria(new Column("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"), (Object) true, 0);
            final Criteria customerCriteria = new Criteria(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
            Criteria criteria = allCustomerCriteria.or(customerCriteria);
            // Offset and limit are unboxed here, so null values throw before the query runs.
            query.setRange(new Range((int) offset, (int) limit));
            if (platformID != 0) {
                criteria = criteria.and(new Criteria(new Column("ScriptRepo", "OS_PLATFORM"), (Object) platformID, 0));
            }
            else {
                criteria = criteria.and(new Criteria(new Column("ScriptRepo", "OS_PLATFORM"),
                        (Object) new Integer[] { 1, 2, 3 }, 8));
            }
            // Any non-empty filter adds a SCRIPT_NAME criterion built from the filter text with
            // the case flag false.
            if (!filter.isEmpty() || !filter.equals("")) {
                criteria = criteria.and(new Criteria(Column.getColumn("ScriptRepo", "SCRIPT_NAME"), (Object) filter, 12, false));
            }
            query.setCriteria(criteria);
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            final Iterator iterator = dataObject.getRows("ScriptRepo");
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                final HashMap scriptMap = new HashMap();
                scriptMap.put("scriptName", row.get("SCRIPT_NAME"));
                scriptMap.put("scriptId", row.get("SCRIPT_ID"));
                // platformID is reused here to hold each row's own platform, so the decoding below
                // depends on the script's platform, not on the requested one.
                platformID = (Integer) row.get("OS_PLATFORM");
                scriptMap.put("platformID", platformID);
                String scriptArg = row.get("SCRIPT_ARGS").toString();
                final int encType = Integer.parseInt(row.get("ENC_TYPE").toString());
                // Only non-empty arguments of platform 1 scripts are transformed. ENC_TYPE 8 and 9
                // are passed to the crypto API with that same type; any other value is reversed
                // with Encoder.convertFromBase. Scripts of other platforms return their arguments
                // as stored.
                if ((!scriptArg.isEmpty()) && platformID == 1) {
                    if (encType == 8) {
                        scriptArg = ApiFactoryProvider.getCryptoAPI().decrypt(scriptArg, (Integer) 8);
                    }
                    else if (encType == 9) {
                        scriptArg = ApiFactoryProvider.getCryptoAPI().decrypt(scriptArg, (Integer) 9);
                    }
                    else {
                        scriptArg = Encoder.convertFromBase(scriptArg);
                    }
                }
                scriptMap.put("scriptArguments", scriptArg);

                final Integer exitCode = (Integer) row.get("EXIT_CODE");
                // A non-zero EXIT_CODE is reported as the exit codes; when it is 0 the
                // SCRIPT_MUL_EXIT_CODE column is reported instead.
                if (exitCode != 0) {
                    scriptMap.put("exitCodes", row.get("EXIT_CODE"));
                }
                else {
                    scriptMap.put("exitCodes", row.get("SCRIPT_MUL_EXIT_CODE"));
                }
                scriptMap.put("description", row.get("DESCRIPTION"));
                scriptList.add(scriptMap);

            }
        }

        catch (DataAccessException ex) {
            configActionLogger.log(Level.SEVERE, "Caught exception while fetching script list ", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        catch (Exception e) {
            configActionLogger.log(Level.SEVERE, "Caught exception while fetching script list ", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return scriptList;
    }

    /**
     * Returns one page of distinct browser favorite names from the customer's configurations,
     * sorted by name. The range is applied to rows before duplicates and empty names are dropped,
     * so a page can hold fewer names than the limit.
     */
    public List getFavList(final Long customerID, final Integer offset, final Integer limit, final String filter) throws DCAPIException {
        final List favList = new ArrayList();
        try {
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("IEFavoritesConfig"));
            query.addJoin(new Join("IEFavoritesConfig", "ConfigDataItem", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" },
                    2));
            query.addJoin(new Join("ConfigDataItem", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            if (customerID != null) {
                final Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
                query.setCriteria(criteria);
            }
            query.addSelectColumn(new Column((String) null, "*"));
            query.addSortColumn(new SortColumn(new Column("IEFavoritesConfig", "FAVORITE_NAME"), true));
            query.setRange(new Range((int) offset, (int) limit));
            // The name criterion is ANDed onto the customer criterion when one exists, otherwise
            // it becomes the only criterion. Without this null check, a null customer id would
            // leave nothing to combine with.
            if (!filter.isEmpty() || !filter.equals("")) {
                final Criteria filterCriteria = new Criteria(Column.getColumn("IEFavoritesConfig", "FAVORITE_NAME"), (Object) filter, 12, false);
                Criteria queryCriteria = query.getCriteria();
                queryCriteria = ((queryCriteria != null) ? queryCriteria.and(filterCriteria) : filterCriteria);
                query.setCriteria(queryCriteria);
            }
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            // An empty result may not contain the table at all, so it is checked before getRows to
            // return an empty list instead of failing.
            if (dataObject.containsTable("IEFavoritesConfig")) {
                final Iterator iter = dataObject.getRows("IEFavoritesConfig");
                while (iter.hasNext()) {
                    final Row favRow = (Row) iter.next();
                    final String favName = (String) favRow.get("FAVORITE_NAME");
                    if (!favName.equalsIgnoreCase("") && !favList.contains(favName)) {
                        favList.add(favName);
                    }
                }
            }
        }
        catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Exception while fetching Browser Favourite list", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return favList;
    }

    /**
     * Returns one page of distinct browser preference keys (FF_KEY) from the customer's
     * configurations, built the same way as the favorites list. Only DataAccessException is
     * converted to DCAPIException here; other runtime exceptions propagate unchanged.
     */
    public List getPrefList(final Long customerID, final Integer offset, final Integer limit, final String filter) throws DCAPIException {
        final List ffList = new ArrayList();
        try {
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("BrowserConfigParams"));
            query.addJoin(new Join("BrowserConfigParams", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            if (customerID != null) {
                final Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
                query.setCriteria(criteria);
            }
            query.addSelectColumn(new Column((String) null, "*"));
            query.addSortColumn(new SortColumn(new Column("BrowserConfigParams", "FF_KEY"), true));
            query.setRange(new Range((int) offset, (int) limit));
            if (!filter.isEmpty() || !filter.equals("")) {
                final Criteria filterCriteria = new Criteria(Column.getColumn("BrowserConfigParams", "FF_KEY"), (Object) filter, 12, false);
                Criteria queryCriteria = query.getCriteria();
                queryCriteria = ((queryCriteria != null) ? queryCriteria.and(filterCriteria) : filterCriteria);
                query.setCriteria(queryCriteria);
            }
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject.containsTable("BrowserConfigParams")) {
                final Iterator iter = dataObject.getRows("BrowserConfigParams");
                // Duplicates are dropped by comparing each key only to the previous one, which
                // works because the query sorts by FF_KEY and so duplicates sit next to each
                // other. For example, keys [a, a, b] give [a, b]. The comparison ignores case.
                String oldFFName = "";
                while (iter.hasNext()) {
                    final Row ffRow = (Row) iter.next();
                    final String ffName = (String) ffRow.get("FF_KEY");
                    if (!ffName.equalsIgnoreCase("") && !oldFFName.equalsIgnoreCase(ffName)) {
                        ffList.add(ffName);
                        oldFFName = ffName;
                    }
                }
            }
        }
        catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Exception while fetching Firefox Preference list ", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return ffList;
    }

    /**
     * Validates an uploaded wireless file. File type 1 must yield a non-empty profile name, which
     * is returned under "profileName". File type 2 must yield a certificate fingerprint with the
     * given or retained password. The result always carries "valid", which is false for other file
     * types or when the file record is not found.
     */
    public Hashtable isWifiFileValid(final Map detailsMap, final Long customerId) throws DCAPIException {
        final Hashtable hashTable = new Hashtable();
        final FileAccess dcFileAccess = new FileAccess();
        final WifiConfig wifiConfig = new WifiConfig();
        Boolean valid = false;
        // These values are read before the try block, so a missing fileType or fileID key, or a
        // non-numeric value, throws its own runtime exception instead of a DCAPIException.
        final Integer fileType = Integer.valueOf(detailsMap.get("fileType").toString());
        final Long fileId = Long.valueOf(detailsMap.get("fileID").toString());
        String password = (detailsMap.get("password") == null) ? "" : ((String) detailsMap.get("password"));
        // Defaults: no password means the empty string, no detailId means -1, and no
        // retainOldPassword means false.
        Long detailId = (detailsMap.get("detailId") == null) ? -1L : Long.valueOf(detailsMap.get("detailId").toString());
        final Boolean retainOldPassword = (detailsMap.get("retainOldPassword") == null) ? false : ((Boolean) detailsMap.get("retainOldPassword"));
        try {
            final DataObject dataObject = dcFileAccess.getFileDetailsDO(fileId, customerId, "Configurations");
            if (dataObject.containsTable("DCFiles")) {
                final String fileLocation = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
                if (fileType == 1) {
                    final String profileName = getWirelessProfileName(fileLocation);
                    if (profileName != null && !profileName.equalsIgnoreCase("")) {
                        hashTable.put("profileName", profileName);
                        valid = true;
                    }
                }
                else if (fileType == 2) {
                    // Retaining the old password replaces whatever password was passed with the
                    // one stored for the existing detail. ENC_TYPE 8 and 9 are decrypted with that
                    // type, and any other type is reversed with Encoder.convertFromBase.
                    if (retainOldPassword) {
                        final Row oldCertRow = wifiConfig.getOldWifiConfigPropsRow(detailId);
                        final Integer oldEncType = wifiConfig.getOldEncryptionType(detailId);
                        final String oldPassword = (String) oldCertRow.get("CERTIFICATE_PASSWORD");
                        if (oldEncType == 8 || oldEncType == 9) {
                            if (oldEncType == 8) {
                                password = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword, (Integer) 8);
                            }
                            else if (oldEncType == 9) {
                                password = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword, (Integer) 9);
                            }
                        }
                        else {
                            password = Encoder.convertFromBase(oldPassword);
                        }
                    }
                    // extractWirelessCertificate returns null for an unreadable file, a wrong
                    // password or a path outside the allowed folders, all of which leave valid
                    // false.
                    final String certificateKey = extractWirelessCertificate(fileLocation, password);
                    if (certificateKey != null && !certificateKey.equalsIgnoreCase("")) {
                        valid = true;
                    }
                }
            }
            hashTable.put("valid", valid);
        }
        catch (Exception ex) {
            out.log(Level.SEVERE, "exception while validating wifi file", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return hashTable;
    }

    /**
     * Adds a user-defined service entry after checking that neither its service name nor its
     * display name is taken. New entries get category "Standard" and INPUT_TYPE 1, and the same
     * DataObject holds the optional customer relation row. A clash raises PRECONDITION_FAILED with
     * the clashing names as message arguments.
     */
    public Hashtable addService(final Map serviceMap) throws DCAPIException {
        final Hashtable returnHash = new Hashtable();
        try {

            if (serviceMap == null) {
                returnHash.put("status", "User input is Empty");
                return returnHash;
            }
            final String serviceName = (String) serviceMap.get("serviceName");
            String displayName = (String) serviceMap.get("displayName");
            final String description = (String) serviceMap.get("description");
            final Long customerID = (serviceMap.get("customerID") != null) ? Long.valueOf(serviceMap.get("customerID").toString()) : null;

            final SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("ServiceEntry"));
            sq.addJoin(new Join("ServiceEntry", "ServiceEntryToCustomerRel", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" }, 1));
            // A name clashes with entries related to this customer or with INPUT_TYPE 2 entries,
            // so one customer can reuse a name another customer has already defined.
            final Criteria serviceNameCriteria = new Criteria(new Column("ServiceEntry", "SERVICE_NAME"), (Object) serviceName, 0, false);
            final Criteria serviceTypeCriteria = new Criteria(new Column("ServiceEntry", "INPUT_TYPE"), (Object) 2, 0);
            final Criteria custRelCriteria = new Criteria(new Column("ServiceEntryToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
            final Column countColumn = new Column((String) null, "*").count();
            countColumn.setColumnAlias("count");
            sq.addSelectColumn(countColumn);
            sq.setCriteria(serviceNameCriteria.and(custRelCriteria.or(serviceTypeCriteria)));

            int recordCount = DBUtil.getRecordCount(sq);
            if (recordCount > 0) {
                configActionLogger.log(Level.FINEST, "ServiceEntry already exists...");
                // On a name clash, the existing entry's display name is read so the error message
                // can show both names. If that read finds nothing, the caller's own display name
                // is used instead.
                DataObject dataObject = SyMUtil.getPersistence().get(sq);
                if (dataObject.containsTable("ServiceEntry")) {
                    displayName = (String) dataObject.getFirstValue("ServiceEntry", "DISPLAY_NAME");
                }
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SERVICE_NAME_ALREADY_EXISTS,
                        "dc.conf.service.servicename_exists", new String[] { serviceName, displayName });
            }

            // The display name check reuses the same query object and only swaps its criteria, so
            // it has the same scope: this customer plus the INPUT_TYPE 2 entries.
            final Criteria displayNameCriteria = new Criteria(new Column("ServiceEntry", "DISPLAY_NAME"), (Object) displayName, 0, false);
            sq.setCriteria(displayNameCriteria.and(custRelCriteria.or(serviceTypeCriteria)));
            recordCount = DBUtil.getRecordCount(sq);
            if (recordCount > 0) {
                configActionLogger.log(Level.FINEST, "ServiceEntry already exists...");
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SERVICE_DISPLAY_NAME_ALREADY_EXISTS,
                        "dc.conf.service.displayname_exists", new String[] { displayName });
            }

            final Row serviceRow = new Row("ServiceEntry");
            serviceRow.set("SERVICE_NAME", (Object) serviceName);
            serviceRow.set("DISPLAY_NAME", (Object) displayName);
            serviceRow.set("DESCRIPTION", (Object) description);
            serviceRow.set("CATEGORY", (Object) "Standard");
            serviceRow.set("INPUT_TYPE", (Object) 1);
            configActionLogger.log(Level.FINEST, "Service newEntry constructed...");

            final DataObject serviceDO = SyMUtil.getPersistence().constructDataObject();
            serviceDO.addRow(serviceRow);

            if (customerID != null) {
                final Row serviceCustomerrelRow = new Row("ServiceEntryToCustomerRel");
                // As with firewall ports, the relation row copies the value held in the new entry
                // row for SERVICE_ID, and both rows are added in one call.
                serviceCustomerrelRow.set("SERVICE_ID", (Object) serviceRow.get("SERVICE_ID"));
                serviceCustomerrelRow.set("CUSTOMER_ID", (Object) customerID);
                serviceDO.addRow(serviceCustomerrelRow);
            }

            SyMUtil.getPersistence().add(serviceDO);

            returnHash.put("status", "success");
            return returnHash;
        }
        catch (DCAPIException ex) {
            throw ex;
        }
        catch (final Exception ex2) {
            configActionLogger.log(Level.WARNING, "Caught exception while adding service entry.", ex2);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Updates a service's name, display name and description after three checks, in this order:
     * service name clash, display name clash, then a refusal to edit an INPUT_TYPE 2 entry. A
     * failing check raises PRECONDITION_FAILED. serviceID and serviceName must be present, or the
     * parsing throws inside the try and the error is reported as an internal error.
     */
    public Hashtable editService(final Map serviceMap) throws DataAccessException, DCAPIException {
        final Hashtable returnHash = new Hashtable();
        try {

            if (serviceMap == null) {
                returnHash.put("status", "user is empty");
                return returnHash;
            }
            final Long serviceID = Long.parseLong(serviceMap.get("serviceID").toString());
            final String serviceName = serviceMap.get("serviceName").toString();
            String displayName = (String) serviceMap.get("displayName");
            final String description = (String) serviceMap.get("description");
            final Long customerID = (serviceMap.get("customerID") != null) ? Long.valueOf(serviceMap.get("customerID").toString()) : null;
            final SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("ServiceEntry"));
            sq.addJoin(new Join("ServiceEntry", "ServiceEntryToCustomerRel", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" }, 1));
            final Criteria serviceNameCriteria = new Criteria(new Column("ServiceEntry", "SERVICE_NAME"), (Object) serviceName, 0, false);
            final Criteria serviceIdCriteria = new Criteria(new Column("ServiceEntry", "SERVICE_ID"), (Object) serviceID, 1);
            final Criteria custRelCriteria = new Criteria(new Column("ServiceEntryToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
            final Column countColumn = new Column((String) null, "*").count();
            countColumn.setColumnAlias("count");
            sq.addSelectColumn(countColumn);
            // The name clash combines the SERVICE_ID condition on the edited id with the name and
            // the customer relation, so the check is limited to entries related to this customer.
            sq.setCriteria(serviceIdCriteria.and(serviceNameCriteria.and(custRelCriteria)));
            int recordCount = DBUtil.getRecordCount(sq);
            if (recordCount > 0) {
                configActionLogger.log(Level.FINEST, "ServiceEntry already exists...");
                // The follow-up lookup for the error message uses only the service name, so the
                // display name shown can come from an entry of any customer.
                final SelectQuery sq2 = (SelectQuery) new SelectQueryImpl(Table.getTable("ServiceEntry"));
                sq2.setCriteria(serviceNameCriteria);
                sq2.addSelectColumn(new Column("ServiceEntry", "DISPLAY_NAME"));
                sq2.addSelectColumn(new Column("ServiceEntry", "SERVICE_ID"));
                final DataObject dataObject = SyMUtil.getPersistence().get(sq2);
                if (dataObject.containsTable("ServiceEntry")) {
                    displayName = (String) dataObject.getFirstValue("ServiceEntry", "DISPLAY_NAME");
                }
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SERVICE_NAME_ALREADY_EXISTS,
                        "dc.conf.service.servicename_exists", new String[] { serviceName, displayName });
            }
            final Criteria displayNameCriteria = new Criteria(new Column("ServiceEntry", "DISPLAY_NAME"), (Object) displayName, 0, false);
            sq.setCriteria(serviceIdCriteria.and(displayNameCriteria.and(custRelCriteria)));
            recordCount = DBUtil.getRecordCount(sq);
            if (recordCount > 0) {
                configActionLogger.log(Level.FINEST, "ServiceEntry already exists...");
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SERVICE_DISPLAY_NAME_ALREADY_EXISTS,
                        "dc.conf.service.displayname_exists", new String[] { displayName });
            }
            // Because this check runs after the two clash checks, an attempt to edit an INPUT_TYPE
            // 2 entry under a clashing name reports the clash error rather than the pre-defined
            // error.
            final Criteria crr1 = new Criteria(new Column("ServiceEntry", "SERVICE_ID"), (Object) serviceID, 0);
            final Criteria crr2 = new Criteria(new Column("ServiceEntry", "INPUT_TYPE"), (Object) 2, 0);
            sq.setCriteria(crr1.and(crr2));
            recordCount = DBUtil.getRecordCount(sq);
            if (recordCount > 0) {
                configActionLogger.log(Level.FINEST, "ServiceEntry cannot be edited...");
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CONFIG_PRE_DEFINED_SERVICE,
                        "dc.conf.service.pre_defined_service", new String[0]);
            }
            // Only the three text columns are updated; the category, input type and customer
            // relation stay as they were.
            final UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("ServiceEntry");
            final Criteria cr3 = new Criteria(new Column("ServiceEntry", "SERVICE_ID"), (Object) serviceID, 0);
            updateQuery.setCriteria(cr3);
            updateQuery.setUpdateColumn("SERVICE_NAME", (Object) serviceName);
            updateQuery.setUpdateColumn("DISPLAY_NAME", (Object) displayName);
            updateQuery.setUpdateColumn("DESCRIPTION", (Object) description);
            DataAccess.update(updateQuery);

            returnHash.put("status", "success");
            return returnHash;
        }
        catch (DCAPIException ex) {
            throw ex;
        }
        catch (final Exception ex2) {
            configActionLogger.log(Level.WARNING, "Caught exception while editing service entry.", ex2);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Lists the dynamic variables of a platform, each with a translated display name and
     * description, the variable name and an example path, optionally narrowed by category and
     * config type. Every failure becomes a CONFIG_INTERNAL_ERROR DCAPIException.
     */
    public List getDynamicVariableList(String category, final String configType, final String platform) throws DCAPIException {
        List dynamicVariableList = new ArrayList();
        try {
            String categoryColumn = "CATEGORY";
            // Only the five listed category names keep the CATEGORY filter. Any other non-null
            // value sets categoryColumn to null, which drops the category filter and returns every
            // category. A null category keeps the column set and filters on a null value.
            if (category != null) {
                if (category.equals("Operating System")) {
                }
                else if (category.equals("DiskFolders")) {
                }
                else if (category.equals("User profile Folders")) {
                }
                else if (category.equals("All User profile Folders")) {
                }
                else if (category.equals("Default User profile Folders")) {
                }
                else {
                    categoryColumn = null;
                }
            }
            // The request value "DiskFolders" is rewritten to "Disk & Folders" before filtering,
            // because the filter compares against that text.
            if ("DiskFolders".equals(category)) {
                category = "Disk & Folders";
            }
            final int platformId = this.getPlatformIdfromStr(platform);
            Criteria crit = new Criteria(Column.getColumn("DynamicVariable", "PLATFORM_ID"), (Object) platformId, 0);
            // The first test is implied by the second, so the USAGE_SCOPE condition against 2 is
            // added only when configType is "Computer" in any case.
            if (!configType.equalsIgnoreCase("all") && configType.equalsIgnoreCase("Computer")) {
                crit = crit.and(new Criteria(Column.getColumn("DynamicVariable", "USAGE_SCOPE"), (Object) 2, 1));
            }
            if (categoryColumn != null) {
                crit = crit.and(new Criteria(Column.getColumn("DynamicVariable", categoryColumn), (Object) category, 0));
            }
            // getData is called with VARIABLE_NAME and true, which sets the sort applied to the
            // returned rows.
            final DataObject dataObject = getData("DynamicVariable", crit, "VARIABLE_NAME", true);
            final Iterator iterator = dataObject.getRows("DynamicVariable");
            while (iterator.hasNext()) {
                final Hashtable dynaVarProps = new Hashtable();
                final Row row = (Row) iterator.next();
                dynaVarProps.put("displayName", I18N.getMsg(row.get("VARIABLE_DISP_NAME").toString(), new Object[0]));
                dynaVarProps.put("variableName", row.get("VARIABLE_NAME"));
                dynaVarProps.put("description", I18N.getMsg(row.get("SHORT_DESC").toString(), new Object[0]));
                dynaVarProps.put("examplePath", row.get("EXAMPLE"));
                dynamicVariableList.add(dynaVarProps);
            }
            configActionLogger.log(Level.FINEST, "Getting dynamic variables as a list");
        }
        catch (Exception exp) {
            configActionLogger.log(Level.WARNING, "Caught exception while getting dynamic variables.", exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return dynamicVariableList;
    }

    /**
     * Deletes each template in the list that is not predefined, removes its SDP mapping and
     * records a delete event, counting the successes. Returns "N out of M..." where M counts every
     * requested id, including predefined and failed ones. Any exception returns "Failed". The
     * security one-line log is written in every case from the finally block.
     */
    public String deleteUserDefTemplateFromDB(List templateIdList, DCUser dcUser, Long customerId) {
        String deleteOpn = "";
        org.json.simple.JSONObject oneLineLogData = new org.json.simple.JSONObject();
        try {
            oneLineLogData.put("CUSTOMER_ID", customerId);
            int count = templateIdList.size();
            int deletedCount = 0;
            final HashMap templateDetailsMap = new HashMap();
            for (int tempId = 0; tempId < count; ++tempId) {
                final Long idToDelete = Long.parseLong(templateIdList.get(tempId).toString());
                // Predefined templates are skipped with a warning and still counted in the total.
                if (ConfigTemplateUtil.isPreDefinedTemplate(idToDelete)) {
                    out.log(Level.WARNING, "Tried to delete Predefined template- {0}", idToDelete);
                }
                else {
                    // The collection id and name are read before deleteTemplateFromDB removes the
                    // template rows; afterwards the lookups would find nothing, and the event log
                    // below would lose the name.
                    final Long collectionID = getCollectionID(idToDelete);
                    final String templatename = getCfgTemplateName(idToDelete);
                    deleteOpn = this.deleteTemplateFromDB(idToDelete, collectionID);
                    if (!"success".equals(deleteOpn)) {
                        out.log(Level.WARNING, "Template could not be deleted- {0}", idToDelete);
                        continue;
                    }
                    // Runs only after a successful delete, and its own boolean result is not
                    // checked.
                    removeSDPMappedDCTemplate(idToDelete);
                    ++deletedCount;
                    final String loginName = dcUser.getName();
                    DCEventLogUtil.getInstance().addEvent(142, loginName, null, "dc.conf.template.deleted.success", templatename, false, customerId);
                    templateDetailsMap.put(idToDelete, templatename);
                }
            }
            oneLineLogData.put("REMARKS", "Success");
            oneLineLogData.put("TEMPLATE_ID_AND_NAME_ARRAY", (Object) templateDetailsMap);
            // For example, three ids with one predefined template give deletedCount 2 and the
            // message "2 out of 3" followed by the fixed suffix.
            deleteOpn = deletedCount + " out of " + count + "has been deleted";
        }
        catch (Exception e) {
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            deleteOpn = "Failed";
            out.log(Level.WARNING, "Caught exception while getting dynamic variables.", e);
            return deleteOpn;
        }
        finally {
            // Runs after both the normal return and the early return in the catch, so every call,
            // successful or not, produces exactly one audit entry.
            SecurityOneLineLogger.log("Configuration", "Template_Delete", oneLineLogData, Level.INFO);
        }
        return deleteOpn;
    }

    /**
     * Fetches the DCUsersCollectionMapping rows of the template's collection, which record the
     * user tied to that collection. Returns null if the query throws.
     */
    public DataObject getTemplateuserRoleDO(Long templateId) {
        DataObject resultDO = null;
        try {
            final Table baseTable = Table.getTable("DCTemplate");
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            query.addJoin(new Join("DCTemplate", "CollectionTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 2));
            query.addJoin(
                    new Join("CollectionTemplate", "DCUsersCollectionMapping", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));

            final Column col = Column.getColumn("DCTemplate", "TEMPLATE_ID");

            final Criteria criteria = new Criteria(col, (Object) templateId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column("DCUsersCollectionMapping", "COLLECTION_ID"));
            query.addSelectColumn(new Column("DCUsersCollectionMapping", "DC_USER_ID"));
            resultDO = SyMUtil.getPersistence().get(query);
        }
        catch (final Exception e) {
            out.log(Level.WARNING, "Exception occured in checkuserDefTemplateisCreated....", e);
        }
        return resultDO;
    }

    /**
     * Deletes the template's DCTemplate rows and then the Collection rows of the given collection
     * id. Returns "success", or "failed" if either delete throws.
     */
    public String deleteTemplateFromDB(final Long templateID, final Long collectionID) {
        String success = "success";
        try {
            Criteria criteria = new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_ID"), (Object) templateID, 0);
            SyMUtil.getPersistence().delete(criteria);
            criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object) collectionID, 0);
            SyMUtil.getPersistence().delete(criteria);
        }
        catch (final Exception ex) {
            success = "failed";
            out.log(Level.SEVERE, "Caught exception while adding templateid to sdp details : " + templateID, ex);
        }
        return success;
    }

    /**
     * Returns the collection id of one template, or 0 when the template has no CollectionTemplate
     * row or the lookup fails. Callers that query Collection with 0 then simply find no row.
     */
    public long getCollectionID(long templateID) {
        Long collectionId = 0L;
        List<Long> templateIDs = Collections.singletonList(templateID);
        Map<Long, Long> collectionIdMap = getCollectionIds(templateIDs);
        if (collectionIdMap.containsKey(templateID)) {
            collectionId = collectionIdMap.get(templateID);
        }
        return collectionId;
    }

    /**
     * Maps each template id to its collection id in one query. Templates without a collection row
     * are absent from the map, and any failure, including a null DataObject from getTemplateDO,
     * yields whatever was collected so far.
     */
    public Map<Long, Long> getCollectionIds(final List<Long> templateIds) {
        long collectionID = 0;
        long templateID = 0L;
        final Map<Long, Long> collectionIdMap = new HashMap<Long, Long>();
        try {
            final DataObject resultDO = this.getTemplateDO(templateIds);
            if (!resultDO.isEmpty()) {
                final Iterator iterator = resultDO.getRows("CollectionTemplate");
                while (iterator.hasNext()) {
                    final Row collnTemplateRow = (Row) iterator.next();
                    collectionID = (Long) collnTemplateRow.get("COLLECTION_ID");
                    templateID = (Long) collnTemplateRow.get("TEMPLATE_ID");
                    // If a template has several CollectionTemplate rows, each put overwrites the
                    // last, so only the last row read survives.
                    collectionIdMap.put(templateID, collectionID);
                }
            }
        }
        catch (final DataAccessException exp) {
            out.log(Level.WARNING, "DataAccessException while viewing collection...", (Throwable) exp);
        }
        catch (final Exception exp2) {
            out.log(Level.WARNING, "Exception while viewing collection...", exp2);
        }
        return collectionIdMap;
    }

    /**
     * Returns the LABEL of every ConfigKey row of the config id; these labels are the field names
     * used as registry keys.
     */
    public ArrayList getConfigKeyNamesForSpecificConfig(final Integer configId) {
        final ArrayList configKeyNames = new ArrayList();
        final Criteria criteria = new Criteria(Column.getColumn("ConfigKey", "CONFIG_ID"), (Object) configId, 0);
        try {
            final DataObject dataObject = SyMUtil.getPersistence().get("ConfigKey", criteria);
            final Iterator iterator = dataObject.getRows("ConfigKey");
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                configKeyNames.add(row.get("LABEL"));
            }
        }
        catch (Exception ex) {}
        return configKeyNames;
    }

    /**
     * Maps each config key id of the configuration to the submitted value for that key's label,
     * using the empty string when the form lacks it. For example, labels [A, B] and configHash
     * {A=1} give {id(A)=1, id(B)=""}. Labels that resolve to the same key id overwrite each other.
     */
    public HashMap setRegistryBasedConfigFieldValues(final LinkedHashMap configHash, final Integer configId) {
        final ArrayList configKeyNames = this.getConfigKeyNamesForSpecificConfig(configId);
        final HashMap registryHashMap = new HashMap();
        Iterator keyNameitr = configKeyNames.iterator();
        while (keyNameitr.hasNext()) {
            final String keyName = (String) keyNameitr.next();
            final String keyValue = (configHash.get(keyName) == null) ? "" : ((String) configHash.get(keyName));
            final Integer configKeyId = SYMConfigUtil.getConfigKeyID(keyName);
            registryHashMap.put(configKeyId, keyValue);
        }
        return registryHashMap;
    }

    /**
     * Adds one RegistryConfig row per entry to the given DataObject, with REG_ACTION 1 and the
     * same CONFIG_DATA_ID for each row. The passed object is modified and returned; nothing is
     * persisted here.
     */
    public DataObject createRegistrybasedConfigDataObject(DataObject dataObject, final HashMap registryHashMap, final Object configDataID)
            throws DataAccessException {
        Iterator registryPropsItr = registryHashMap.entrySet().iterator();
        while (registryPropsItr.hasNext()) {
            final Map.Entry entry = (Map.Entry) registryPropsItr.next();
            final Row reg = new Row("RegistryConfig");
            reg.set("CONFIG_DATA_ID", configDataID);
            reg.set("CONFIG_KEY_ID", entry.getKey());
            reg.set("VALUE_DATA", entry.getValue());
            reg.set("REG_ACTION", Integer.valueOf(1));
            dataObject.addRow(reg);
        }
        return dataObject;
    }

    /**
     * Classifies a template's collection as "singleConfig", "collection", "system_tools" or
     * "unknown", and returns null if the Collection lookup throws DataAccessException.
     */
    public String getOperationType(long templateID) {
        Long collectionID = -1L;
        boolean isSingleConfig = false;
        boolean isConfigCollection = true;
        try {
            collectionID = getCollectionID(templateID);
            final Column col = Column.getColumn("Collection", "COLLECTION_ID");
            final Criteria criteria = new Criteria(col, (Object) collectionID, 0);
            final DataObject collectionDO = SyMUtil.getPersistence().get("Collection", criteria);
            // Without a Collection row the defaults stay in place (single config false, config
            // collection true), so an unknown template is reported as "collection".
            if (collectionDO != null && !collectionDO.isEmpty()) {
                final Row collectionRow = collectionDO.getRow("Collection");
                isSingleConfig = (Boolean) collectionRow.get("IS_SINGLE_CONFIG");
                isConfigCollection = (Boolean) collectionRow.get("IS_CONFIG_COLLECTION");
            }
            // The checks run in priority order: the single-config flag wins over the
            // config-collection flag, and the tools check is queried only when both are false.
            if (isSingleConfig) {
                return "singleConfig";
            }
            if (isConfigCollection) {
                return "collection";
            }
            final boolean isToolsCollection = CollectionUtilCore.isToolsCollection(collectionID);
            if (!isToolsCollection) {
                return "unknown";
            }
            return "system_tools";
        }
        catch (DataAccessException ex) {
            out.log(Level.WARNING, "Caught exception while populating formbean during configuration modification...", (Throwable) ex);
            return null;
        }
    }

    /**
     * Returns "User" when the collection's COLLECTION_TYPE is 2 and "Computer" for every other
     * value, for a missing collection and after a lookup failure.
     */
    public String getConfigType(long templateID) {
        Long collectionID = -1L;
        String collectionType = "Computer";
        try {
            collectionID = getCollectionID(templateID);
            final Column col = Column.getColumn("Collection", "COLLECTION_ID");
            final Criteria criteria = new Criteria(col, (Object) collectionID, 0);
            final DataObject collectionDO = SyMUtil.getPersistence().get("Collection", criteria);
            int configType = 1;
            if (collectionDO != null && !collectionDO.isEmpty()) {
                final Row collectionRow = collectionDO.getRow("Collection");
                configType = (Integer) collectionRow.get("COLLECTION_TYPE");
            }
            if (configType == 2) {
                collectionType = "User";
            }
        }
        catch (DataAccessException ex) {
            out.log(Level.WARNING, "Caught exception while populating formbean during configuration modification...", (Throwable) ex);
        }
        return collectionType;
    }

    /**
     * Splits the requested template ids into those the caller may delete and those to keep. A
     * template is deletable only when the DC_USER_ID of the first mapping row of its collection
     * equals the caller's user id. Returns tempIdToDelete (a list), tempIdToRetain (a comma-joined
     * string such as "5,9") and delCount; the map is empty when there is no "templateIds" key.
     */
    public Hashtable getApplicableTemplateIdsToDelete(Map templateIdMap, DCUser dcUser) {
        final Hashtable templateIdsMap = new Hashtable();
        try {
            if (templateIdMap.containsKey("templateIds")) {
                final List listOfTempIdToDelete = (ArrayList) templateIdMap.get("templateIds");
                final int count = listOfTempIdToDelete.size();
                final List<Long> deleteList = new ArrayList<Long>();
                String templateIdsToRetain = "";
                final Long userID = dcUser.getUserID();
                int delCount = 0;
                for (int tempId = 0; tempId < count; ++tempId) {
                    final Long templateIdToValidate = Long.parseLong(listOfTempIdToDelete.get(tempId).toString());
                    final DataObject userdo = getTemplateuserRoleDO(templateIdToValidate);
                    boolean isAdminUser = true;
                    String isSameUser = "";
                    // A template with no user mapping row keeps isSameUser empty and so goes to
                    // the retain list. A null DataObject from a failed lookup throws here and ends
                    // the whole loop in the outer catch.
                    if (!userdo.isEmpty()) {
                        final Row dcUsersrow = userdo.getFirstRow("DCUsersCollectionMapping");
                        final Long tempUserId = (Long) dcUsersrow.get("DC_USER_ID");
                        isAdminUser = dcUser.isAdminUser();
                        isSameUser = "false";
                        if (tempUserId.equals(userID)) {
                            isSameUser = "true";
                        }
                    }
                    if (isSameUser == "true") {
                        ++delCount;
                        deleteList.add(templateIdToValidate);
                    }
                    else if (templateIdsToRetain.equals("")) {
                        templateIdsToRetain = templateIdToValidate.toString();
                    }
                    else {
                        templateIdsToRetain = templateIdsToRetain + "," + templateIdToValidate.toString();
                    }
                }
                // delCount always equals the size of deleteList, since both grow together.
                templateIdsMap.put("tempIdToDelete", deleteList);
                templateIdsMap.put("tempIdToRetain", templateIdsToRetain);
                templateIdsMap.put("delCount", delCount);
            }
        }
        catch (Exception exp) {
            out.log(Level.WARNING, "Exception while getting MSI package details ...", exp);
        }
        return templateIdsMap;
    }

    /**
     * Permanently deletes the listed collections of one customer, then logs an event and a line
     * for each and refreshes the trash alert and the trash limit cache. Returns "success" or
     * "failure", and writes the security one-line log in every case.
     */
    public String deleteConfigFromTrash(final List collnIdList, final DCUser dcUser, final Long customerID) throws DCAPIException {
        String deleteOpn = "success";
        org.json.simple.JSONObject oneLineLogData = new org.json.simple.JSONObject();
        final HashMap collectionDetails = new HashMap();
        try {
            oneLineLogData.put("CUSTOMER_ID", customerID);
            // Restricting to the customer's collections means ids of another customer in the list
            // are not marked deleted, though the loop below still logs events for them.
            Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object) customerID, 0);
            criteria = criteria
                    .and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object) collnIdList.toArray(), 8));
            CollectionUtil.markAsPermanentlyDeleted(criteria);
            final String deletedBy = dcUser.getName();
            int count = collnIdList.size();
            for (int tempId = 0; tempId < count; ++tempId) {
                final Long collnID = Long.parseLong(collnIdList.get(tempId).toString());
                // The name and status are read after the collections are marked deleted, so the
                // marking must not remove the Collection rows these lookups rely on.
                final String collectionName = (String) DBUtil.getValueFromDB("Collection", "COLLECTION_ID",
                        (Object) collnID, "COLLECTION_NAME");
                collectionDetails.put(collnID, collectionName);
                final String status = CollectionUtil.getConfigurationStatusDefn(collnID);
                DCEventLogUtil.getInstance().addEvent(125, deletedBy, null, "dc.config.common.CONFIG_DELETED",
                        collectionName + "@@@" + collnID + "@@@" + I18N.getMsg(status, new Object[0]), false,
                        customerID);
                out.log(Level.INFO, collectionName + " Deleted Permanently by " + deletedBy + ". Colln Status:" + status
                        + " Colln ID:" + collnID);
            }
            oneLineLogData.put("COLLECTION_ID_AND_NAME_ARRAY", (Object) collectionDetails);
            CollectionUtil.showOrHideAutoTrashAlertMsg(customerID);
            out.log(Level.INFO, "Collections successfully marked as removed.");
            // The cached flag is recomputed only when it is missing or true. A cached false is
            // trusted as is, because deleting collections can only lower trash usage.
            Boolean isTrashLimitExceeded = (Boolean) ApiFactory.getCacheAccessAPI().getCache("IS_TRASH_LIMIT_EXCEEDED",
                    2);
            if (isTrashLimitExceeded == null || isTrashLimitExceeded) {
                isTrashLimitExceeded = CollectionUtil.isTrashLimitExceeded(customerID);
                ApiFactory.getCacheAccessAPI().putCache("IS_TRASH_LIMIT_EXCEEDED", (Object) isTrashLimitExceeded, 2);
            }
            oneLineLogData.put("REMARKS", "Success");
        }
        catch (Exception e) {
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            deleteOpn = "failure";
            out.log(Level.WARNING, "Caught exception while getting dynamic variables.", e);
            return deleteOpn;
        }
        finally {
            SecurityOneLineLogger.log("Configuration", "Delete", oneLineLogData, Level.INFO);
        }
        return deleteOpn;
    }

    /**
     * A credential id of 0 means no credential was used, which counts as active. Otherwise the
     * credential must be active for the given id and UUID, and an inactive one is logged with the
     * collection id when it is non-zero.
     */
    public boolean isUsedCredentialActive(final long credentialID, final String credentialUUID, final long collectionID) {

        boolean isCredActive = false;
        if (credentialID != 0) {
            final CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
            if (credentialDAOUtil.isCredentialActive(credentialID, credentialUUID)) {
                isCredActive = true;
            }
            else {
                out.log(Level.INFO, "Credential is inactive,Removed credential in this config.."
                        + ((collectionID == 0) ? ".." : ("..CollectionID:" + collectionID))
                        + ",CredentialID:" + credentialID);
            }
        }
        else {
            isCredActive = true;
        }
        return isCredActive;
    }

    /**
     * Collects package ids from the software configurations and script ids from the custom script
     * configurations of a collection into the one-line log data. Each array is written only when
     * it is non-empty. The casts assume that each listed config id holds items of the matching
     * class.
     */
    public void setConfigSpecificPropsInOneLine(org.json.simple.JSONObject oneLineLogData, final ConfigCollection collectionObj) {
        final ArrayList packageList = new ArrayList();
        final ArrayList scriptRepoList = new ArrayList();
        final int noOfConfigs = collectionObj.configurationArray.length;
        for (int i = 0; i < noOfConfigs; ++i) {
            final Integer configId = collectionObj.configurationArray[i].configID;
            // Config id 124 items are read as WindowsSoftwareConfig and ids 451 and 803 as
            // SoftwareConfig; each item contributes its package id.
            if (configId == 124) {
                final Configuration[] configItemArray = collectionObj.configurationArray[i].configArray;
                for (int j = 0; j < configItemArray.length; ++j) {
                    final WindowsSoftwareConfig windowsSoftwareConfig = (WindowsSoftwareConfig) configItemArray[j];
                    packageList.add(windowsSoftwareConfig.getPackageId());
                }
            }
            else if (configId == 451 || configId == 803) {
                final Configuration[] configItemArray = collectionObj.configurationArray[i].configArray;
                for (int j = 0; j < configItemArray.length; ++j) {
                    final SoftwareConfig softwareConfig = (SoftwareConfig) configItemArray[j];
                    packageList.add(softwareConfig.getPackageId());
                }
            }
            else if (configId == 121 || configId == 415 || configId == 815) {
                final Configuration[] configItemArray = collectionObj.configurationArray[i].configArray;
                final CustomScriptConfig scriptConfigObject = (CustomScriptConfig) configItemArray[0];
                if (scriptConfigObject.getScriptId() != -1) {
                    scriptRepoList.add(scriptConfigObject.getScriptId());
                }
            }
        }
        if (packageList.size() > 0) {
            oneLineLogData.put("PACKAGE_ID_ARRAY", packageList);
        }
        if (scriptRepoList.size() > 0) {
            oneLineLogData.put("SCRIPT_ID_ARRAY", scriptRepoList);
        }
    }

    /**
     * Writes a readable description of each target of a collection into the one-line log data
     * under keys TARGET1, TARGET2 and so on. Each target is rendered as "TARGET_SCOPE == ... ;;
     * APPLY_TO == ... ;; EXCLUDE_ITEMS == ...", with "-" for a part that has no rows. Nothing is
     * written when the collection is not found or has no targets, and failures are only logged.
     */
    public static void setTargetDetailsForLogger(final Long loginID, final Long collectionID, final org.json.simple.JSONObject oneLineLogData) {
        try {
            String configTypeString = "Computer";
            Integer platFormID = 1;

            final Hashtable collectionDetails = ConfigurationUtil.getInstance().getConfiguredCollection(collectionID);
            if (collectionDetails == null) {
                return;
            }
            final Integer configType = (Integer) collectionDetails.get("configType");
            // A config type of 1 means "Computer" and any other value "User"; this text selects
            // which target types are listed for name lookup.
            configTypeString = ((configType == 1) ? "Computer" : "User");
            platFormID = (Integer) collectionDetails.get("platFormID");

            JSONObject targetData = TargetGenerationUtil.getTargetData(collectionID, "FilterToCollection", "COLLECTION_ID", loginID);
            final JSONObject targetTypes = TargetGenerationUtil.getTargetTypesList(loginID, configTypeString, platFormID);
            JSONArray allTargets;
            if (targetData.has("allTargets")) {
                allTargets = (JSONArray) targetData.get("allTargets");
                int noOfTargets = allTargets.length();

                String mainTargetValues;
                String refineTargetValues;
                String excludeTargetValues;
                String newLineStr = ",";
                final ArrayList domainTargetsList = new ArrayList();

                if (noOfTargets > 0) {
                    for (int i = 0; i < noOfTargets; i++) {
                        JSONArray singleTargetComponent = allTargets.getJSONObject(i).getJSONArray("singleTargetComponent");

                        mainTargetValues = "-";
                        refineTargetValues = "-";
                        excludeTargetValues = "-";

                        for (int j = 0; j < singleTargetComponent.length(); j++) {
                            JSONObject singleTargetRow = singleTargetComponent.getJSONObject(j).getJSONObject("singleTargetRow");
                            JSONObject rowProperties = (JSONObject) singleTargetRow.get("rowProperties");
                            JSONArray rowValues = (JSONArray) singleTargetRow.get("rowValues");

                            Boolean isMainTarget = rowProperties.getBoolean("isMainTarget");
                            Boolean isExclude = rowProperties.getBoolean("isExclude");

                            final Integer targetType = (Integer) rowProperties.get("targetType");
                            // Domain based target types are grouped per domain
                            boolean isDomainTargets = false;
                            // For types 5 to 9 each row value carries a "domain" field, so values
                            // are grouped by domain instead of being joined into one list.
                            if ((targetType == 5) || (targetType == 6) || (targetType == 7) || (targetType == 8) || (targetType == 9)) {
                                isDomainTargets = true;
                            }
                            String targetTypeName = "";

                            String targetValues = "";

                            // The type's display name comes from the first targetsList entry whose
                            // targetID matches. With no match the name stays empty and the text
                            // starts with " - ".
                            JSONArray targetsList = targetTypes.getJSONArray("targetsList");
                            for (int l = 0; l < targetsList.length(); l++) {
                                int targetID = targetsList.getJSONObject(l).getInt("targetID");
                                if (targetID == targetType) {
                                    targetTypeName = I18N.getMsg(targetsList.getJSONObject(l).get("dispNameI18n").toString(), new Object[0]);
                                    break;
                                }
                            }
                            HashMap<String, ArrayList> domainTargets = new HashMap<String, ArrayList>();
                            for (int k = 0; k < rowValues.length(); k++) {
                                JSONObject rowValue = rowValues.getJSONObject(k);
                                String targetDisplayText = rowValue.get("targetDisplayText").toString();
                                if (isDomainTargets) {
                                    String domainName = rowValue.get("domain").toString();
                                    if (domainTargets.containsKey(domainName)) {
                                        ArrayList<String> domainTargetsList1 = domainTargets.get(domainName);
                                        domainTargetsList1.add(targetDisplayText);
                                        domainTargets.put(domainName, domainTargetsList1);
                                    }
                                    else {
                                        ArrayList<String> domainTargetsList2 = new ArrayList<String>();
                                        domainTargetsList2.add(targetDisplayText);
                                        domainTargets.put(domainName, domainTargetsList2);
                                    }
                                }
                                else {
                                    // Values are joined with ", ": for example pc1 and pc2 give
                                    // "pc1, pc2".
                                    targetValues = targetValues + ((targetValues.equals("")) ? targetDisplayText: (", " + targetDisplayText));
                                }
                            }
                            if (isDomainTargets) {
                                for (Map.Entry<String, ArrayList> entry : domainTargets.entrySet()) {
                                    String domainValues = "";
                                    String domainName = entry.getKey();
                                    ArrayList<String> domainTargetsList3 = entry.getValue();
                                    for (String targetDisplayText : domainTargetsList3) {
                                        domainValues = domainValues
                                                + ((domainValues.equals("")) ? targetDisplayText : (", " + targetDisplayText));
                                    }
                                    // Each domain becomes its name, two spaces, then its values,
                                    // and domains are joined with ",". For example domain D with a
                                    // and b gives "D  a, b". The order of domains follows the
                                    // HashMap and is not fixed.
                                    domainValues = domainName + "  " + domainValues;
                                    targetValues = targetValues + ((targetValues.equals("")) ? domainValues : (newLineStr + domainValues));
                                }
                            }
                            targetTypeName = targetTypeName + " - ";
                            // For main and refine rows, a later row replaces an earlier one, so
                            // only the last of each kind survives. Exclude rows accumulate, joined
                            // by ",".
                            if (isMainTarget) {
                                mainTargetValues = targetTypeName + targetValues;
                            }
                            else if (isExclude) {
                                if (excludeTargetValues.equals("-")) {
                                    excludeTargetValues = targetTypeName + targetValues;
                                }
                                else {
                                    excludeTargetValues += newLineStr;
                                    excludeTargetValues += (targetTypeName + targetValues);
                                }
                            }
                            else {
                                refineTargetValues = targetTypeName + targetValues;
                            }
                        }
                        // For example, a main row of type name T with values pc1 and pc2 and no
                        // other rows gives "TARGET_SCOPE == T - pc1, pc2 ;; APPLY_TO == - ;;
                        // EXCLUDE_ITEMS == -".
                        StringBuffer finalTarget = new StringBuffer();
                        finalTarget.append("TARGET_SCOPE == " + mainTargetValues);
                        finalTarget.append(" ;; APPLY_TO == " + refineTargetValues);
                        finalTarget.append(" ;; EXCLUDE_ITEMS == " + excludeTargetValues);
                        // Keys are numbered from 1 in the order of allTargets. The StringBuffer
                        // itself is stored, so the log call turns it into text.
                        oneLineLogData.put("TARGET" + (i + 1), (Object) finalTarget);
                    }
                }
            }
        }
        catch (DataAccessException dataAccessExp) {
            out.log(Level.WARNING, "DataAccessException occurred while setting configuration data for reports : {0}", dataAccessExp);
        }
        catch (Exception exp) {
            out.log(Level.WARNING, "Exception occurred while setting configuration data for reports : {0}", exp);
        }
    }

    /**
     * Reads a certificate file and returns the SHA-1 hex digest of its encoded form, which callers
     * use as the certificate's key. It returns null when the path lies outside the allowed
     * folders, when no certificate is found, or on any exception such as a wrong password or an
     * unparsable file.
     */
    public static String extractWirelessCertificate(String certificateFile, final String password) {
        X509Certificate certificate = null;
        try {

            final Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            final String tempFolder = new File(FileService.dcFileTempFolder).getCanonicalPath();
            final String clientDataFolder = new File(DCMetaDataUtil.getInstance().getClientDataDir(custId)).getCanonicalPath();

            String certFileCanonical = "";
            // A path starting with "client-data" is taken as relative to the client data parent
            // directory; any other path is resolved on its own. Both are made canonical so that
            // ".." segments are resolved before the folder check.
            if (certificateFile.startsWith("client-data")) {
                certFileCanonical = new File(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + certificateFile)
                        .getCanonicalPath();
            }
            else {
                certFileCanonical = new File(certificateFile).getCanonicalPath();
            }

            // Only files inside the temp folder or the customer's client data folder are read
            if (certFileCanonical.startsWith(tempFolder) || certFileCanonical.startsWith(clientDataFolder)) {

                // The stream is closed by try-with-resources whether parsing succeeds or throws.
                try (InputStream inStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(certificateFile)) {
                if (certificateFile.toLowerCase().endsWith(".p12") || certificateFile.toLowerCase().endsWith(".pfx")) {
                    // Files ending in .p12 or .pfx (in any case) are opened as PKCS12 stores with
                    // the BouncyCastle provider and the given password. If several aliases hold
                    // keys, the certificate of the last one read wins, and a store without key
                    // entries leaves the certificate null.
                    Security.addProvider(new BouncyCastleProvider());
                    final KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
                    ks.load(inStream, password.toCharArray());
                    final Enumeration enumeration = ks.aliases();
                    while (enumeration.hasMoreElements()) {
                        final String alias = (String) enumeration.nextElement();
                        if (ks.isKeyEntry(alias)) {
                            certificate = (X509Certificate) ks.getCertificate(alias);
                        }
                    }
                }
                else {
                    // Any other extension is parsed as a single X.509 certificate from the stream.
                    final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    certificate = (X509Certificate) certFactory.generateCertificate(inStream);
                }
                }
            }
            else {
                out.log(Level.WARNING, "Invalid file path");
            }
            if (certificate == null) {
                return null;
            }
            // DigestUtils.shaHex computes a SHA-1 digest in lowercase hex, so the same certificate
            // always gives the same 40-character key.
            final String key = DigestUtils.shaHex(certificate.getEncoded());
            return key;
        }
        catch (final Exception ex) {
            // The exception is not passed to the logger, so the cause, such as a bad password or a
            // malformed file, does not appear in the log.
            out.log(Level.WARNING, "Invalid Certificate or password issued");
            return null;
        }
    }

    /** Whether the replication window applies to configurations of the config id. */
    public Boolean isRepWindowEnabledForCfgId(final int configId) {
        return ConfigUtil.getRWApplicableStatus(configId);
    }
}
