package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.webclient.reports.DCPdfDocument;
import com.adventnet.sym.webclient.reports.DCPdfImageSection;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.lowagie.text.Document;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Consumes the caller's list: every id is removed as it is batched, so patchIds is empty on a
     * normal return and must be a mutable list of Long. Each resource is returned once, and on an
     * exception the resources gathered from earlier batches are still returned.
     */
    public List getInstalledResourceForDeclinePatches(List patchIds, Long customerId) {
        List resList = new ArrayList();
        try {
            // Patch ids are consumed from the list and queried in batches of at most 250
            do {
                int size = patchIds.size();
                logger.log(Level.INFO, "The resource list size for remaining : " + size);
                // Example: 600 ids run as batches of 250, 250 and 100.
                if (size > 250) {
                    size = 250;
                }
                logger.log(Level.INFO, "The resource list size for sub query : " + size);
                ArrayList<Long> patchesLongList = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Always takes the head, so ids are queried in list order and the list shrinks
                    // by size on each pass.
                    Long patchId = (Long) patchIds.get(0);
                    patchIds.remove(0);
                    patchesLongList.add(patchId);
                }
                Long[] patches = patchesLongList.toArray(new Long[0]);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));
                Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(mcJoin);
                Join custJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(custJoin);
                Criteria criteria = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "STATUS_ID"), Integer.valueOf(201), QueryConstants.EQUAL);
                Criteria mccriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
                Criteria patchcriteria = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"), patches, QueryConstants.IN);
                Criteria custcriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(patchcriteria).and(mccriteria).and(custcriteria);
                selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID"));
                selectQuery.setDistinct(Boolean.TRUE);
                selectQuery.setCriteria(criteria);
                RelationalAPI.getInstance().getSelectSQL(selectQuery);
                DataObject missingDO = SyMUtil.getPersistence().get(selectQuery);
                Iterator iterator = missingDO.getRows("DeclinedAffPatchStatus");
                while (iterator.hasNext()) {
                    Row missingRow = (Row) iterator.next();
                    Long resId = (Long) missingRow.get("RESOURCE_ID");
                    // A resource may match several patches or batches, so this check keeps each id
                    // once, in first-seen order.
                    if (!resList.contains(resId)) {
                        resList.add(resId);
                    }
                }
            } while (patchIds.size() > 0);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return resList;
    }

    /**
     * True when at least one of the given patches has a declined-status row for a resource of this
     * customer within the current scope.
     */
    public boolean isDeclinedPatches(Long[] copyPatchList, Long customerID) {
        boolean isDeclinedPatches = Boolean.FALSE;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        int count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));
            Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(mcJoin);
            Join custJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(custJoin);
            Column editionColumn = Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID").count();
            selectQuery.addSelectColumn(editionColumn);
            Criteria cri = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"), copyPatchList, QueryConstants.IN);
            Criteria custcriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            cri = cri.and(custcriteria).and(SoMUtil.getInstance().getScopeCriteria());
            selectQuery.setCriteria(cri);
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"));
            GroupByClause gbc = new GroupByClause(groupByCols);
            selectQuery.setGroupByClause(gbc);
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(selectQuery, conn);
            // With GROUP BY PATCH_ID each row is one distinct patch, so count is the number of
            // listed patches with any such row. Only zero versus nonzero matters.
            while (ds.next()) {
                count++;
            }
            ds.close();
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                // The result is decided in finally, so rows counted before an exception still
                // yield true. A failure before any row yields false.
                if (count != 0) {
                    isDeclinedPatches = Boolean.TRUE;
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        return isDeclinedPatches;
    }

    /**
     * Deletes every row with this PARAM_NAME. Failures are printed and not rethrown.
     */
    public void deletePatchReportParam(String paramName) {
        try {
            Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
            DataAccess.delete("PatchReportDetails", criteria);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Returns "" when no KB URL row matches this error code for the current product, or on any
     * error.
     */
    private String getfailureAppendStringFromErrorCode(int errorcode) {
        String appendString = "";
        try {
            Criteria errorCodeCrit = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"), errorcode, QueryConstants.EQUAL);
            Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
            DataObject dataObject = SyMUtil.getPersistence().get("ErrorCodeToKBUrl", errorCodeCrit.and(productCodeCriteria));
            Row errorCodeRow;
            if (!dataObject.isEmpty()) {
                errorCodeRow = dataObject.getFirstRow("ErrorCodeToKBUrl");
                if (errorCodeRow != null) {
                    appendString = (String) errorCodeRow.get("KB_URL");
                    appendString = UrlReplacementUtil.replaceUrlAndAppendTrackCode(appendString);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return appendString;
    }

    /**
     * customerID is set only outside MSP mode. The caller's props are copied afterwards, so a
     * caller key of the same name replaces it. Keys must be Strings, otherwise the cast fails and
     * no task is scheduled.
     */
    public void executeAsAsynTask(Properties props) {
        try {
            String taskClassName = "com.me.uems.patch_mgmt.task.AsynPatchTask";
            Properties taskProps = new Properties();
            Boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            if (!isMsp) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerId != null) {
                    taskProps.put("customerID", customerId);
                }
            }
            if (props != null && !props.isEmpty()) {
                Enumeration keys = props.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    taskProps.put(key, props.get(key));
                }
            }
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void populatePdf(HttpServletRequest request, Document document) throws Exception {
        DCPdfDocument pdfDocument = new DCPdfDocument(document);
        final DCPdfImageSection imageSection = new DCPdfImageSection();
        final ByteArrayOutputStream imgStream = SYMReportUtil.getAllManagedSysChart("Bar3D", request, 300, 500);
        imageSection.imageByteArrayStream = imgStream;
        imageSection.horizontalAlignment = 1;
        imageSection.verticalAlignment = 5;
        imageSection.imageScalePercentage = 50f;
        pdfDocument.addImage(imageSection);
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        pdfDocument.setThemeColorValue(request, userID);
    }

    /**
     * Falls back to 1 when no row exists or the stored value is not an integer. That failure is
     * logged only at INFO.
     */
    public int getPatchDefaultLanguageId() {
        int languageId = 1;
        try {
            Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, "PATCH_VIEW_LANGUAGE", QueryConstants.EQUAL, false);
            DataObject dataObj = SyMUtil.getPersistence().get("PatchDBDetails", criteria);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("PatchDBDetails");
                languageId = Integer.parseInt((String) row.get("PARAM_VALUE"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "getPatchDefaultLanguageId method throws Exception ::" + ex);
        }
        return languageId;
    }

    /**
     * Users come as a comma-separated id list, and empty parts are skipped, so "5,,7" notifies 5
     * and 7. A non-numeric id or a null emailObject ends in the logged warning and nothing is
     * sent.
     */
    public void sendMobileNotification(Properties emailObject) {
        JSONObject messageObject = new JSONObject();
        JSONObject customPayLoad = new JSONObject();
        try {
            logger.log(Level.INFO, "PatchCleanUp-Entered SendMobileNotification");
            String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("PatchStoreCleanup_PushNotification");
            if (StringUtils.isNotEmpty(pushNotifyUsers)) {
                List<Long> userIdList = Stream.of(pushNotifyUsers.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
                String title = "Patch database size limit has exceeded";
                if (emailObject.containsKey("RemoteOffice") && StringUtils.isNotEmpty(emailObject.getProperty("RemoteOffice")))
                    title = new StringBuilder(title).append(" for ").append(emailObject.getProperty("RemoteOffice")).toString();
                messageObject.put("title", title);
                // A missing LimitSpecified or CurrentSize prints as "null" in the message.
                String message = "Limit Specified:" + emailObject.get("LimitSpecified") + " Current Size:" + emailObject.get("CurrentSize");
                messageObject.put("message", message);
                customPayLoad.put("n_type", "prod");
                customPayLoad.put("moduleId", 5);
                PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
            } else {
                logger.log(Level.INFO, "PatchCleanUp-Empty PushNotify Users");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "sendMobileNotification - Exception in sending mobile Notification ", e);
        }
    }

    /**
     * A unit is used only when the value is strictly above one of it. 1024 bytes gives k = 1.0 and
     * falls through to "1024 Bytes", 1536 gives "1.5 KB", and 3221225472 gives "3 GB".
     */
    public String byteCountToDisplaySize(long size) {
        String hrSize = "";
        double k = size / 1024.0;
        double m = size / 1048576.0;
        double g = size / 1073741824.0;
        // "#.##" keeps at most two decimals with no grouping, and the separator is forced to '.'
        // whatever the default locale.
        DecimalFormat dec = new DecimalFormat("#.##");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dec.setDecimalFormatSymbols(dfs);
        if (g > 1) {
            hrSize = dec.format(g).concat(" GB");
        } else if (m > 1) {
            hrSize = dec.format(m).concat(" MB");
        } else if (k > 1) {
            hrSize = dec.format(k).concat(" KB");
        } else if (size > 1) {
            hrSize = dec.format(size).concat(" Bytes");
        } else {
            // Sizes of 1 byte, 0 or negative all show as "0 KB".
            hrSize = "0 KB";
        }
        return hrSize;
    }

    /**
     * A 0 from the inventory lookup triggers the OS-name fallback. 0 is also returned when nothing
     * matches or an exception occurs.
     */
    public int getPlatFormIdForResource(Long resourceId) {
        int platFormId = 0;
        try {
            platFormId = InvDBUtil.getOSType(resourceId);
            if (platFormId == 0) {
                Hashtable resourceDetails = getOSDetails(resourceId);
                if (resourceDetails.get("OperatingSystem") != null) {
                    String osName = (String) resourceDetails.get("OperatingSystem");
                    osName = osName.toLowerCase();
                    // Windows and Mac are substring matches on the lowercased name. The flavor
                    // check needs the whole lowercased name to equal one of the FLAVOR_NAMES
                    // values exactly.
                    if (osName.contains("windows")) {
                        platFormId = 1;
                    } else if (osName.contains("mac")) {
                        platFormId = 2;
                    } else if (PatchConstants.FLAVOR_NAMES.values().contains(osName)){
                        platFormId = 3;
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return platFormId;
    }

    /**
     * Does nothing on SAS. The message is hidden first and shown again only when no update time is
     * stored, or when it is older than 10 days while the scheduler is disabled.
     */
    public void checkToShowSyncNowMsg() {
        if (!CustomerInfoUtil.isSAS()) {
            String latestDbUpdatedTimeStr = getPatchReportParameter("LATEST_DB_UPDATED_TIME");
            MessageProvider.getInstance().hideMessage("PATCH_DB_OLD_SYNC_NOW");
            if (latestDbUpdatedTimeStr == null || latestDbUpdatedTimeStr.trim().equalsIgnoreCase("")) {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_OLD_SYNC_NOW");
            } else {
                // A non-numeric stored value throws NumberFormatException out of this method after
                // the message has already been hidden.
                Long latestDbUpdatedTime = Long.valueOf(latestDbUpdatedTimeStr);
                if (latestDbUpdatedTime < SyMUtil.getInstance().getImmediateTimeOlderThanGivenDays(10L)) {
                    boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
                    if (isAutoUpdateDBSchedulerDisable) {
                        MessageProvider.getInstance().unhideMessage("PATCH_DB_OLD_SYNC_NOW");
                    }
                }
            }
        }
    }

    /**
     * Keeps Windows and Mac computers, and Linux ones only when the flavor is in LINUX_FLAVORS and
     * the architecture is in LINUX_AMD. Any query using this criteria must join Computer and
     * OSFamily.
     */
    public Criteria setLinuxCriteria(Criteria criteria) {
        Criteria windowsCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL);
        Criteria macCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 2, QueryConstants.EQUAL);
        Criteria linuxCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 3, QueryConstants.EQUAL);
        Criteria ubuntuCri = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), PatchConstants.LINUX_FLAVORS, QueryConstants.IN);
        Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, QueryConstants.IN);
        // A null criteria yields the platform filter alone. Otherwise the filter is ANDed onto the
        // caller's criteria.
        if (criteria == null) {
            criteria = windowsCri.or(macCri).or(linuxCri.and(ubuntuCri).and(archCrit));
        } else {
            criteria = criteria.and(windowsCri.or(macCri).or(linuxCri.and(ubuntuCri).and(archCrit)));
        }
        return criteria;

    }

    /**
     * Returns null both when no row exists and on any failure, so callers cannot tell the two
     * apart.
     */
    public static String getPatchCrawlerParameter(String paramKey) {
        try {
            Column col = Column.getColumn("PatchCrawlerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject crawlerDO = DataAccess.get("PatchCrawlerParams", criteria);
            if (crawlerDO.isEmpty()) {
                return null;
            }
            Row crawlerRow = crawlerDO.getFirstRow("PatchCrawlerParams");
            String paramValue = (String) crawlerRow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving SyM Parameter:" + paramKey + " from DB.", ex);
            return null;
        }
    }

    /**
     * A stored null PARAM_VALUE also gives defaultValue.
     */
    public static String getPatchCrawlerParameter(String paramKey, String defaultValue) {
        String value = PatchUtil.getPatchCrawlerParameter(paramKey);
        return value == null ? defaultValue : value;
    }

    /**
     * Selects computers with managed status 61 whose deployment status is 206 or 207, or whose
     * reboot flag is set. The left join lets computers without a reboot row match on deployment
     * status alone. The inner join drops computers without a deployment status row.
     */
    private List getAllDeploymentIncompleteResources() {
        List resList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join j1 = new Join("ManagedComputer", "ResourceDeploymentStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join j2 = new Join("ManagedComputer", "ResourceToRebootDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            Criteria crit1 = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            Criteria failed_criteria = new Criteria(Column.getColumn("ResourceDeploymentStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), QueryConstants.EQUAL);
            Criteria pending_criteria = new Criteria(Column.getColumn("ResourceDeploymentStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(207), QueryConstants.EQUAL);
            Criteria crit3 = new Criteria(Column.getColumn("ResourceToRebootDetails", "REBOOT_REQ_STATUS"), true, QueryConstants.EQUAL);
            sq.addJoin(j1);
            sq.addJoin(j2);
            sq.setCriteria(crit1.and((failed_criteria.or(pending_criteria)).or(crit3)));
            sq.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            DataObject resDO = SyMUtil.getPersistence().get(sq);
            // An empty result or an exception leaves the empty list, never null.
            if (!resDO.isEmpty()) {
            resList = EPMPatchUtil.getInstance().getColumnValuesAsList(resDO, "ManagedComputer", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resList;
    }

}
