/*
 * Decides potential EBS support from Active Directory rather than from the license. It sums the
 * computer counts of every domain that SoMHandler reports and qualifies when that total reaches
 * the shared endpoint criteria, recording the AD criterion as the reason.
 */
package com.adventnet.sym.server.customersupport.bean;

import com.adventnet.sym.server.admin.SoMHandler;
import com.me.devicemanagement.framework.server.customersupport.bean.AbstractSupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeReason;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class PotentialEBS extends AbstractSupportType
{
    @Override
    public boolean isApplicable()
    {
        boolean isApplicable = false;
        supportDetailsLogger.log(Level.INFO, "Inside PotentialEBS:isApplicable");

        try {
            Map<String, Integer> domainWiseComputerCount = SoMHandler.getInstance().getADDomainWiseComputerCountDB(null);

            int adComputerCount = 0;
            Set<Map.Entry<String, Integer>> entrySet = domainWiseComputerCount.entrySet();
            // An empty map gives a total of 0. A null count fails when it is unboxed, and the
            // catch turns that into false without recording a reason.
            for (Map.Entry<String, Integer> entry : entrySet)
            {
                String domainName = entry.getKey();
                Integer count = entry.getValue();
                supportDetailsLogger.log(Level.INFO, "Domain : {0}, Count : {1}", new Object[]{domainName, count});
                adComputerCount = adComputerCount + count;
            }

            int ebsCriteriaComputerCount = SupportTypeDetectionHelper.getEndpointCountCriteria();
            supportDetailsLogger.log(Level.INFO, "Total AD computer count : {0}", adComputerCount);

            // For example, domains with 300 and 250 computers give 550, which qualifies against a
            // criteria of 500. Any exception before this line leaves the result false.
            isApplicable = adComputerCount >= ebsCriteriaComputerCount;

            SupportTypeDetectionHelper.updateReason(SupportType.POTENTIAL_EBS, SupportTypeReason.AD_CRITERIA);
        }
        catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception in PotentialEBS:isApplicable method..:", e);
        }
        supportDetailsLogger.log(Level.INFO, "PotentialEBS:isApplicable() : {0}", isApplicable);
        return isApplicable;
    }
}
