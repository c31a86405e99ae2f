package com.me.devicemanagement.framework.server.api;

import java.util.ArrayList;

/**
 * Takes the Active Directory objects that a bulk read of a domain (ADAccessAPI.fetchBulkADdata, with the
 * implementation class key DM_ADREPORTS_IMPL_CLASS) hands back batch by batch: each batch is the raw objects
 * (their attributes), the domain, the object type, how many objects the read found in all, where the batch
 * lies among them and whether it is the first or the last batch.
 */
public interface ADReportsAPI {

    /** A batch of a domain's objects. */
    void convertADDataAndAddToQueue(ArrayList list, String netBIOSName, int nResType, int nObjectCount, int nStartIndex, int nEndIndex, boolean isFirstList, boolean isLastList);

    /** A batch of the users read from one domain controller (their logon data held there). */
    void convertDCUserDDataAndAddToQueue(ArrayList list, String netBIOSName, int nResType, int nObjectCount, int nStartIndex, int nEndIndex, boolean isFirstList, boolean isLastList);
}
