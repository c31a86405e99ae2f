/*
 * Extends the base customer utility as a lazily created singleton whose constructor runs isMSP and
 * isSAS once. addCustomer and updateCustomer call the base create or update, pass -1 and -2
 * results straight back, then record computer and device allocations parsed from string counts.
 * customerInfoForLiveChat gathers product, license and build details into a map, or returns an
 * empty map if anything fails.
 */
package com.me.galderel.server.admin;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.mdm.server.customer.MDMCustomerLicenseUtil;
import com.me.osd.server.util.DCOSDUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoUtil extends com.adventnet.sym.server.admin.CustomerInfoUtil
{
    /**
     * out logs customer add and update errors; logger logs live-chat lookup errors.
     */
    private static Logger out = SyMLogger.getCustomerLogger();
    private static Logger logger = Logger.getLogger(CustomerInfoUtil.class.getName());

    private static CustomerInfoUtil custInfoUtil = null;

    public static final String MSPNAME = "DC_MSP";

    public final static String CUSTOMER_LOGO = "customer-logo.png";

    private CustomerInfoUtil()
    {
        isMSP();
        isSAS();
    }

    /**
     * Synchronized so concurrent first calls still create one instance.
     */
    public static synchronized CustomerInfoUtil getInstance()
    {
        if (custInfoUtil == null)
        {
            custInfoUtil = new CustomerInfoUtil();
        }

        return custInfoUtil;
    }

    /**
     * Sends empty Properties to updateRCSettings for the default customer, and does nothing when
     * there is none.
     */
    public static void updateDefaultRCSettings()
    {
        Long customerId = getInstance().getDefaultCustomer();
        Properties prop = new Properties();
        if ( customerId != null )
        {
            RDSUtil.getInstance().updateRCSettings(customerId,prop);
        }
    }
    
    /**
     * Also puts the name into the caller's customerInfo. A missing or empty count means 0.
     * Exceptions after creation are logged, and the new ID is still returned.
     */
    @Override
    public Long addCustomer(String customerName, Properties customerInfo)
    {
        customerInfo.put("CUSTOMER_NAME", customerName);
        // Returned when an exception occurs before the base call yields an ID.
        Long customerId = new Long(-2);
        try
        {
            int numComputers = 0;
            int numDevices = 0;

            String noOfComputers = (String) customerInfo.get("NO_OF_COMPUTERS");
            String noOfDevices = (String) customerInfo.get("NO_OF_DEVICES");

            // A non-numeric count throws here, before the customer is created, so -2 is returned.
            if (noOfComputers != null && !noOfComputers.equals(""))
            {
                numComputers = Integer.valueOf(noOfComputers);
            }

            if (noOfDevices != null && !noOfDevices.equals(""))
            {
                numDevices = Integer.valueOf(noOfDevices);
            }

            customerId = super.addCustomer(customerInfo);

            if (customerId.equals(-1L) || customerId.equals(-2L))
            {
                return customerId;
            }

            // Domain sync, computer allocation, then device allocation; an exception in one skips
            // the rest.
            super.addCustomerDomainSyncDetails(customerId);

            addorUpdateComputerAllocation(customerId, numComputers);
            MDMCustomerLicenseUtil.addorUpdateDeviceAllocation(customerId, numDevices);
        }
        catch (Exception exp)
        {
            out.log(Level.SEVERE, "Exception while allocating customer", exp);
        }

        return customerId;
    }

    @Override
    public Long updateCustomer(Long customerId, String customerName, Properties customerInfo)
    {
        // Stays -2 if the base update throws.
        Long customerID = new Long(-2);
        try
        {
            customerID = super.updateCustomer(customerId, customerName, customerInfo);
            if (customerID.equals(-1L) || customerID.equals(-2L))
            {
                return customerID;
            }

            String numComputers = (String) customerInfo.get("NO_OF_COMPUTERS");
            String numDevices = (String) customerInfo.get("NO_OF_DEVICES");

            int noOfComputers = 0;
            int noOfDevices = 0;

            if (numComputers != null)
            {
                if (!numComputers.equals(""))
                {
                    noOfComputers = Integer.valueOf(numComputers);
                }

                addorUpdateComputerAllocation(customerID, noOfComputers);
            }

            if (numDevices != null)
            {
                if (!numDevices.equals(""))
                {
                    noOfDevices = Integer.valueOf(numDevices);
                }

                MDMCustomerLicenseUtil.addorUpdateDeviceAllocation(customerId, noOfDevices);
            }
        }
        catch (Exception exp)
        {
            out.log(Level.INFO, "Exception while updating customer computer allocation", exp);
        }
        return customerID;
    }

    /**
     * When both are set, customerDetails joins them: som "A" and mdm "B" give "A || B". When both
     * are empty the value is "--". OSD info is appended with no separator.
     */
    public Map<String, Object> customerInfoForLiveChat()
    {
        try
        {
            Map<String, Object> customerInfo = new HashMap<>(12);
            Properties properties = SyMUtil.getProductInfo(); 
            String managedComputers = DCLicenseHandler.getInstance().getNoOfComutersManaged();
            String serverLicensedComputers = DCLicenseHandler.getInstance().getNoOfServersLicense();
            String customerDetails = "";
            String som = properties.getProperty("som", "");
            String mdm = properties.getProperty("mdm", "");
            Long exeStartupTime = -1L;
            // Earliest BUILD_DETECTED_AT in the build history; stays -1 when the lookup returns
            // null.
            Object value = DBUtil.getMinOfValue("DCServerBuildHistory", "BUILD_DETECTED_AT", null);

            if (value != null)
            {
                exeStartupTime = (Long) value;
            }
            if (som.isEmpty())
            {
                customerDetails = mdm;
            }
            else if (mdm.isEmpty())
            {
                customerDetails = som;
            }
            else
            {
                customerDetails = customerDetails.concat(som).concat(" || ").concat(mdm);
            }
            if (DMModuleHandler.isOSDEnabled())
            {
            	String osdInfoForCustomer = DCOSDUtil.getInstance().getOSDInfoForCustomer();
            	if (osdInfoForCustomer != null)
            	{
                    customerDetails = customerDetails.concat(osdInfoForCustomer);
                }
            }

            customerInfo.put("licenseType", properties.getProperty("licenseType", ""));
            customerInfo.put("licensedTo", properties.getProperty("licensedTo", ""));
            customerInfo.put("licenseCompany", properties.getProperty("licenseCompanyName", ""));
            customerInfo.put("productType", properties.getProperty("productType",""));
            // database and supportType have no default, so their map values can be null.
            customerInfo.put("database", properties.getProperty("db"));
            customerInfo.put("licensedComputers", managedComputers != null ? managedComputers : "");
            customerInfo.put("licensedServerMachines", serverLicensedComputers != null ? serverLicensedComputers : "");
            customerInfo.put("serverStartedAt", exeStartupTime);
            customerInfo.put("customerDetails", customerDetails.isEmpty() ? "--" : customerDetails);
            customerInfo.put("supportType", properties.getProperty("supportType"));
            return customerInfo;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while getting customer details : ", ex);
            // Any failure yields an empty immutable map, so callers must not add entries to it.
            return Collections.emptyMap();
        }
    }
}
