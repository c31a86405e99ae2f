/*
 * Creates a default MSP customer named "My Org" at startup on trial licenses, and rebuilds it when
 * an earlier attempt did not finish. The persisted Customer_status parameter tracks progress. It
 * is set to "2" right after the customer row is added, and to "1" only after the root certificate,
 * computer and device allocation, and the alert have all been done. On a later run, a trial
 * install whose status is not "1" has its "My Org" customer deleted, so the zero-count branch
 * creates it again. Every exception is caught and logged, so startup goes on.
 */
package com.me.galderel.server.common;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.api.StartUpServiceApi;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartUpServiceApiImpl implements StartUpServiceApi 
{
    private Logger logger = Logger.getLogger(StartUpServiceApiImpl.class.getName());

    @Override
    public void defaultMspCustomerCreation() {

        String CUSTOMER_STATUS_ACTIVE = "1";
        String CUSTOMER_STATUS_INACTIVE = "2";
        // Marks that addCustomer may have run, so the catch block resets the status only when a
        // partial customer could exist; a failure before that point leaves Customer_status
        // untouched.
        boolean creationStarted = false;

        try {
            logger.log(Level.INFO, "defaultmspcustomer method invoked");
            CustomerUtil customerUtil = new CustomerUtil();
            // Only license type "T", in any letter case, counts as trial; any other type skips
            // both branches below, so the method only logs.
            boolean isTrialUser =
               LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("T");


                // Cleanup of an unfinished earlier run. For example, a trial install with one
                // customer and status "2" has "My Org" deleted, the count re-read below becomes 0,
                // and creation runs again.
                long customers = CustomerInfoUtil.getInstance().getCustomersCount();
                if(isTrialUser && customers != 0) {
                    String customer_status = (String) SyMUtil.getSyMParameter("Customer_status");
                    if (customer_status == null || !customer_status.equals(CUSTOMER_STATUS_ACTIVE)) { // status missing or not yet active

                        logger.log(Level.INFO, "customer_status will be {0}", customer_status);
                        // Only the customer named "My Org" is removed. If customers exist but none
                        // has that name, the id is null, the count stays nonzero and no new
                        // customer is created.
                        Long customerId =
                            CustomerInfoUtil.getInstance().getCustomerId("My Org");
                        if ( customerId != null ) {
                            CustomerInfoUtil.getInstance().deleteCustomer(customerId, null);
                        } else {
                            logger.log(Level.INFO, "customer_id will be {0}", customerId);
                        }
                    }
                }
                // Re-read because the delete above may have brought the count to zero.
                customers = CustomerInfoUtil.getInstance().getCustomersCount();
                if(isTrialUser && customers == 0) {
                    logger.log(Level.INFO, "customer creation invoked");
                    creationStarted = true;
                    Properties customerDetails = new Properties();
                    customerDetails.put("CUSTOMER_NAME", "My Org");
                    customerDetails.put("CUSTOMER_EMAIL", "myorg@mail.com");
                    customerDetails.put("TIMEZONE", SyMUtil.getDefaultTimeZoneID());
                    Long customerId =
                        CustomerInfoUtil.getInstance().addCustomer(customerDetails);
                    // The status is stored as inactive before the follow-up steps, so if any of
                    // them throws, the next startup sees a non-active status and rebuilds the
                    // customer.
                    SyMUtil.updateSyMParameter("Customer_status", CUSTOMER_STATUS_INACTIVE);

                    // Ids -1 and -2 are treated as failed creation. The status stays "2", so the
                    // next trial startup deletes the existing "My Org" and tries again.
                    if (customerId.equals(-1l) || customerId.equals(-2l)) {
                        logger.log(Level.INFO, "Customer creation failed as customer name already exists.");
                        METrackParamManager.incrementMETrackParams("CustomersAdditionFailedCount");
                    } else {
                        logger.log(Level.INFO, "Default msp customer is created");
                        CustomerInfoUtil.getInstance().generateRootCertificateForCustomer(customerId);
                        // The same Properties are reused as input to updateComputerAllocation, now
                        // carrying the new id and a computer limit of 0; device allocation is also
                        // set to 0.
                        customerDetails.put("customerID", customerId.toString());
                        customerDetails.put("computerLimit", 0);
                        customerUtil.updateComputerAllocation(customerDetails);
                        DCApiFactoryProvider.getMSPMDMUtilAPI().addorUpdateDeviceAllocation(customerId, 0);
                        String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.Added";
                        AlertsUtil.getInstance().addAlert(Long.valueOf(2801), i18n, "My Org");
                        logger.log(Level.INFO, "device allocation ,rootcertificate generated sucessfully");
                        // Only here does the status become "1", after which later startups skip
                        // the cleanup branch.
                        SyMUtil.updateSyMParameter("Customer_status", CUSTOMER_STATUS_ACTIVE);
                    }
                }

        } catch (Exception e) {
            // Same value as CUSTOMER_STATUS_INACTIVE, so an exception during creation leaves the
            // customer to be rebuilt on the next startup.
            if (creationStarted) {
                SyMUtil.updateSyMParameter("Customer_status", "2");
            }
            logger.log(Level.SEVERE,"Exception while creating default customer", e);
        }
    }
}
