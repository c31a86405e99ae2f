package com.adventnet.sym.server.tools.filemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Action log entries of the remote file manager: a session started on a computer, and the file
 * operations done through it (rename, delete, file received from or sent to the computer). They
 * are system manager tool actions (event 1306), with the file manager's remarks.
 */
public class RemoteFileManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("FileManagerLogger");
    private static RemoteFileManagerUtil fileManagerUtil = null;

    private static final int FM_ACTION_EVENT = 1306;
    private static final int FM_SUCCESS = 1;
    private static final int FILE_RENAME = 12002;
    private static final int FILE_DELETE = 12003;
    private static final int FILE_RECEIVED = 12004;
    private static final int FILE_SENT = 12007;

    public static synchronized RemoteFileManagerUtil getInstance() {
        if (fileManagerUtil == null) {
            fileManagerUtil = new RemoteFileManagerUtil();
        }
        return fileManagerUtil;
    }

    /**
     * Logs the action of the user on the computer. For FM_SUCCESS the remark names the computer
     * and the user; for a file operation it names the file (remarksArg). Other codes log nothing.
     */
    public void addFileManagerEvents(long resourceId, String userName, String computerName, String domainName, String remarksArg, int statusCode, Long custId) {
        try {
            String remarks;
            Object remarkArgs = remarksArg;
            Row resourceRow = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getRow("Resource");
            if (computerName == null && resourceRow != null) {
                computerName = (String) resourceRow.get("NAME");
            }
            if (domainName == null && resourceRow != null) {
                domainName = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
            }
            switch (statusCode) {
                case FM_SUCCESS:
                    remarks = "dc.tools.rfm.fmconn_succ";
                    remarkArgs = computerName + "@@@" + userName;
                    break;
                case FILE_RENAME:
                    remarks = "dc.tools.rfm.file_renamed";
                    break;
                case FILE_DELETE:
                    remarks = "dc.tools.rfm.file_deleted";
                    break;
                case FILE_RECEIVED:
                    remarks = "dc.tools.rfm.file_received";
                    break;
                case FILE_SENT:
                    remarks = "dc.tools.rfm.file_sent";
                    break;
                default:
                    return;
            }
            if (custId == null || custId == 0L) {
                custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
            }
            HashMap resMap = new HashMap();
            resMap.put("resourceID", resourceId);
            resMap.put("computerName", computerName);
            resMap.put("domainName", domainName);
            DCEventLogUtil.getInstance().addEvent(FM_ACTION_EVENT, userName, resMap, remarks, remarkArgs, true, custId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the file manager action of resource " + resourceId, ex);
        }
    }
}
