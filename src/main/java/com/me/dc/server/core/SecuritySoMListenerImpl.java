/*
 * Reacts to domain and computer events by either setting the TFA banner parameter or moving the
 * secure-port enforcing date. Domain events, added or managed, go through enforceHttpPort, which
 * acts once per event whose resource properties mark HAS_CREDENTIALS as true. Computer additions
 * act once per batch, and only when more than 300 computers are managed. In each case, if the TFA
 * banner is already enabled, IsTFABannerEnabled is stored as true; otherwise the enforcing date is
 * updated. Failures are logged as warnings and do not reach the caller.
 */
package com.me.dc.server.core;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;
import com.me.ems.onpremise.uac.core.TFAUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>SecuritySoMListenerImpl</code> listens to SoM domain and computer
 * events and either enables the TFA banner or updates the secure port
 * enforcing date.
 */
public class SecuritySoMListenerImpl extends AbstractSoMListenerImpl
{
    private static Logger logger = Logger.getLogger(SecuritySoMListenerImpl.class.getName());
    private static String sourceClass = SecuritySoMListenerImpl.class.getName();

    @Override
    public void domainsAdded(SoMEvent[] somE)
    {
        final String sourceMethod = "domainAdded";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        enforceHttpPort(somE);
    }

    @Override
    public void domainsManaged(SoMEvent[] somE)
    {
        final String sourceMethod = "domainsManaged";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        enforceHttpPort(somE);
    }

    @Override
    public void computersAdded(SoMEvent somE[])
    {
        final String sourceMethod = "computersAdded";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        try
        {
            // The check uses the total managed count rather than the size of somE: with 300
            // managed nothing happens, and with 301 the branch runs on each addition while the
            // total stays above 300.
            int count = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(false);
            if(count > 300)
            {
                if(TFAUtil.isTFABannerEnabled())
                {
                    SyMUtil.updateServerParameter("IsTFABannerEnabled", "true");
                }
                else
                {
                    EnforceSecurePortUtil.updateEnforcingDate();
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING,"Caught exception on computers Add while updating the enforce details",e);
        }
    }

    private void enforceHttpPort(SoMEvent[] somE)
    {
        try
        {
            Properties pro = null;
            // Each credentialed event repeats the same update, so several in one batch set the
            // parameter or the date several times.
            for (int i = 0; i < somE.length; i++)
            {
                pro = somE[i].resourceProperties;
                String hasCredentials = (String) pro.get("HAS_CREDENTIALS");
                // parseBoolean treats a missing property (null) or any text but "true", ignoring
                // case, as false, so such events are skipped.
                boolean credentialsIsEnabled = Boolean.parseBoolean(hasCredentials);
                if (credentialsIsEnabled)
                {
                    if(TFAUtil.isTFABannerEnabled())
                    {
                        SyMUtil.updateServerParameter("IsTFABannerEnabled", "true");
                    }
                    else
                    {
                        EnforceSecurePortUtil.updateEnforcingDate();
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Caught exception on domains added or update while updating the enforce details", e);
        }
    }
}
