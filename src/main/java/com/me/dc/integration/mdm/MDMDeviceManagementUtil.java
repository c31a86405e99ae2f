/*
 * Declares a customer's device allocation counts and updates, its managed item counts, the name of
 * the device limit column, and the writing of device details into a PDF report.
 */
package com.me.dc.integration.mdm;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.lowagie.text.Document;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import javax.servlet.http.HttpServletRequest;

/**
 * What the DC side needs from mobile device management about a customer's mobile devices.
 */
public interface MDMDeviceManagementUtil {

    /**
     * The customer id is an Optional, so a call may leave the customer out. This returns one int
     * total, where getAllocatedDeviceCount returns a raw Map.
     */
    int getTotalAllocatedDeviceCount(Optional<Long> customerID);

    Map getAllocatedDeviceCount(Optional<Long> customerID) throws DataAccessException;

    /**
     * Counts come back keyed by Long id, narrowed by the given Criteria.
     */
    Map<Long, Integer> getManagedItemCount(Long customerID, Criteria criteria) throws QueryConstructionException, SQLException;

    String deviceLimitColumnName();

    void addorUpdateDeviceAllocation(Long customerID, int numDevices);

    void addDeviceDetailsOnPdf(Document doc, String reportId, HttpServletRequest request) throws Exception;
}
