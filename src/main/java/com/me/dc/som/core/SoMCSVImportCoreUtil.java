package com.me.dc.som.core;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.common.CSVImportUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remote office part of the customer CSV import (CustomerUtil.importCustomerFromCSV). The
 * import file has no remote office columns (see CSVImportUtil's customer columns), so a row's
 * remote office is the customer's default office, named after the customer.
 */
public class SoMCSVImportCoreUtil {

    private static final Logger LOGGER = Logger.getLogger("CustomerLogger");

    /**
     * Whether the row's remote office may be imported. The row names no office of its own, so
     * nothing in it can make the office invalid; a failure to create the office is reported by
     * importRemoteOfficesFromCSV.
     */
    public boolean validateRORecords(UEMSCSVReader reader, CSVImportUtil csvImportUtil, Long userID, Long customerID) throws Exception {
        return true;
    }

    /**
     * Gives the row's customer its default remote office when it has none. On failure the row is
     * written to the error files and counted in CUSTOMER_IMPORT_FAIL_COUNT, and false is returned.
     */
    public boolean importRemoteOfficesFromCSV(Long userID, UEMSCSVReader reader, String userName, Long customerID, CSVImportUtil csvImportUtil) throws Exception {
        try {
            Properties customerInfo = new Properties();
            customerInfo.put("CUSTOMER_NAME", reader.get("CUSTOMER_NAME"));
            BranchOfficeUtil.createDefaultRO(customerID, customerInfo);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot create the remote office of customer " + customerID + " imported by " + userName, ex);
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("desktopcentral.webclient.admin.CustomerInfoAction.Customer.add_failure", new Object[] { reader.get("CUSTOMER_NAME") }));
            String failed = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT");
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf((failed == null ? 0 : Integer.parseInt(failed)) + 1));
            return false;
        }
    }
}
