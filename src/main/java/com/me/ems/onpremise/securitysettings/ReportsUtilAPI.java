package com.me.ems.onpremise.securitysettings;

import java.util.HashMap;
import java.util.List;

/**
 * Both overloads start security settings PDF generation. The first returns a map of report params,
 * and the second returns a list.
 */
public interface ReportsUtilAPI {

    /**
     * @param customerId
     * @param sTime
     * @param eTime
     * @param isParameterized
     * @param reportInputs {
     *     toAddress:
     *     searchText:
     *     patternText:
     * } 
     * @return Report params;
     * @throws Exception
     */
    public HashMap initiateSSPDFGeneration(long customerId, Long sTime, Long eTime, Boolean isParameterized,
            HashMap reportInputs) throws Exception;

    /**
     * @param customerId
     * @param sTime
     * @param reportInputs
     * @return List
     * @throws Exception
     */
    public List initiateSSPDFGeneration(long customerId, Long sTime, HashMap reportInputs)
            throws Exception;

}
