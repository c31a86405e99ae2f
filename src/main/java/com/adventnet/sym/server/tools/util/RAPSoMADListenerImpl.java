/*
 * Keeps the Active Directory container and RAP discovery in step with domain lifecycle events,
 * acting only when CustomerInfoUtil reports a RAP setup. Add and update events take the same path:
 * each event's properties are tagged with RESOURCE_TYPE 1, registered through ADAccessProvider,
 * then handed to RAPDiscoveryTaskExecutor for immediate discovery. Delete events remove the domain
 * by its NetBIOS name and customer id, while managed and not-managed events only log missing
 * properties. The handlers share just the static logger and class-name fields, and each works on
 * every event of its array on its own.
 */
package com.adventnet.sym.server.tools.util;

import com.adventnet.sym.server.tools.RAPDiscoveryTaskExecutor;
import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.devicemanagement.framework.server.admin.DomainListener;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>RAPSoMADListenerImpl</code> implements the {@link DomainListener} to listen events to perform actions for RAP
 * during Managed Domian operations like <code>Add, Update and Delete.</code>
 */
public class RAPSoMADListenerImpl implements DomainListener{
    /**
     * Shared by every handler. Warnings go through SyMLogger with sourceClass, and exceptions go
     * straight to this logger.
     */
    private static Logger somLogger = Logger.getLogger("SoMLogger");
    private static String sourceClass = RAPSoMADListenerImpl.class.getSimpleName();

    /**
     * When the setup is not RAP the whole array is ignored and nothing is logged. For an empty
     * array the loop does nothing.
     */
    @Override
    public void domainsAdded(SoMEvent[] somEventArray) {
        if(CustomerInfoUtil.getInstance().isRAP()){
            for (SoMEvent resourceEvent : somEventArray) {
                Properties resourceProperties = resourceEvent.resourceProperties;
                // A null property set skips only that event, so later events in the same array are
                // still handled.
                if ( resourceProperties == null ) {
                SyMLogger.warning(somLogger, sourceClass,"domainsAdded", "SoMEvent.resourceProperties is set as null {0}", resourceEvent);
                continue;
                }
                // Writes into the event's own Properties object, so the tag stays on it after this
                // call. It must be set before the AD registration and discovery calls that receive
                // the same object.
                resourceProperties.put("RESOURCE_TYPE", 1);
                // Registration runs before discovery. If registration throws SyMException,
                // discovery is skipped for that event only, and the loop goes on with the next
                // one.
                try {
                    ADAccessProvider.getInstance().addDomainToADContainer(resourceProperties);
                    RAPDiscoveryTaskExecutor.executeTaskNow(resourceProperties);
                } 
                catch (SyMException ex) {
                    somLogger.log(Level.SEVERE,"Exception while adding domain details to container addDomain...",ex);
                }
            }
        }
    }

    /**
     * Unlike add and update, deletion is not wrapped in a try block.
     */
    @Override
    public void domainsDeleted(SoMEvent[] somEventArray) {
        if(CustomerInfoUtil.getInstance().isRAP()){
            for (SoMEvent resourceEvent : somEventArray) {
                Long resourceId = resourceEvent.resourceID;
                Properties resourceProperties = resourceEvent.resourceProperties;
                if ( resourceProperties == null ) {
                	SyMLogger.warning(somLogger, sourceClass,"domainsDeleted", "SoMEvent.resourceProperties is set as null for resourceId: {0} for the somevent: {1}", new Object[]{resourceId,resourceEvent});
                	continue;
                }
                String domainNetBiosName = (String)resourceProperties.get("DOMAIN_NETBIOS_NAME");
                // The upper-case key wins. For example, a map holding both CUSTOMER_ID=5 and
                // customerId=7 yields 5. When neither key is present, customerId stays null and is
                // passed on as null.
                Long customerId = null;
                if(resourceProperties.containsKey("CUSTOMER_ID")) {
                    customerId = (Long) resourceProperties.get("CUSTOMER_ID");
                } else {
                    customerId = (Long) resourceProperties.get("customerId");
                }
                // Without a NetBIOS name, nothing identifies the domain to remove, so the event is
                // dropped without any log entry.
                if(domainNetBiosName != null){
                    ADAccessProvider.getInstance().deleteDomainFromADContainer(domainNetBiosName,customerId);
                }
            }
        }
    }

    /**
     * Runs the same steps as domainsAdded, so an updated domain is registered again and discovery
     * starts again with the new properties.
     */
    @Override
    public void domainsUpdated(SoMEvent[] somEventArray) {
        if(CustomerInfoUtil.getInstance().isRAP()){
            for (SoMEvent resourceEvent : somEventArray) {
                Long resourceId = resourceEvent.resourceID;
                Properties resourceProperties = resourceEvent.resourceProperties;
                if ( resourceProperties == null ) {
                    SyMLogger.warning(somLogger, sourceClass,"domainsUpdated", "SoMEvent.resourceProperties is set as null for resourceId: {0} for the somevent: {1}", new Object[]{resourceId,resourceEvent});
                    continue;
                }
                resourceProperties.put("RESOURCE_TYPE", 1);
                try {
                    ADAccessProvider.getInstance().addDomainToADContainer(resourceProperties);
                    RAPDiscoveryTaskExecutor.executeTaskNow(resourceProperties);
                } 
                catch (SyMException ex) {
                    somLogger.log(Level.SEVERE,"Exception while adding domain details to container addDomain...",ex);
                }
            }
        }
    }

    /**
     * Only logs null property sets. As in the add, update and delete handlers, the loop
     * continues past them.
     */
    @Override
    public void domainsManaged(SoMEvent[] somEventArray) {
        if(CustomerInfoUtil.getInstance().isRAP()){
            for (SoMEvent resourceEvent : somEventArray) {
                Long resourceId = resourceEvent.resourceID;
                Properties resourceProperties = resourceEvent.resourceProperties;
                if ( resourceProperties == null ) {
                SyMLogger.warning(somLogger, sourceClass,"domainsManaged", "SoMEvent.resourceProperties is set as null for resourceId: {0} for the somevent: {1}", new Object[]{resourceId,resourceEvent});
                }
            }
        }
    }

    /**
     * Like domainsManaged, for a RAP setup this only logs events whose properties are null. It
     * makes no AD or discovery call.
     */
    @Override
    public void domainsNotManaged(SoMEvent[] somEventArray) {
        if(CustomerInfoUtil.getInstance().isRAP()){
            for (SoMEvent resourceEvent : somEventArray) {
                Long resourceId = resourceEvent.resourceID;
                Properties resourceProperties = resourceEvent.resourceProperties;
                if ( resourceProperties == null ) {
                    SyMLogger.warning(somLogger, sourceClass,"domainsNotManaged", "SoMEvent.resourceProperties is set as null for resourceId: {0} for the somevent: {1}", new Object[]{resourceId,resourceEvent});
                }
            }
        }
    }
    
}
