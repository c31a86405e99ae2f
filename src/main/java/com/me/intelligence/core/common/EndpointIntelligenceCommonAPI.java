/*
 * Declares the calls the listeners in com.me.intelligence.core.listener make, through
 * DCApiFactoryProvider.getEndpointIntelligenceCommonAPI(), to pass computer, custom group, domain,
 * remote office, license, customer, user and role events to the Endpoint Intelligence add-on. Most
 * of the listeners shown first call isEndpointIntelligenceAddonEnabled and forward only when it
 * returns true. The domain and license listeners forward without that check. Computer changes come
 * in two forms, lists of resource IDs and arrays of SoMEvent, so an implementation must supply
 * both overloads.
 */
package com.me.intelligence.core.common;

import com.me.dc.som.core.remoteoffice.RemoteOfficeEvent;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authorization.RoleEvent;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.license.LicenseEvent;

import java.util.ArrayList;
import java.util.Properties;

public interface EndpointIntelligenceCommonAPI
{
    boolean isEITablesPopulated() throws Exception;

    /**
     * Takes the affected computers as resource IDs. The SoMEvent[] overload further down carries
     * the same kind of change as event objects, and both must be implemented.
     */
    void addComputers(ArrayList<Long> resources) throws Exception;

    void removeComputers(ArrayList<Long> resources) throws Exception;

    void manageComputers(ArrayList<Long> resources) throws Exception;

    void unManageComputers(ArrayList<Long> resources) throws Exception;

    /**
     * The default body does nothing, so an implementer with no Jersey controllers need not
     * override it.
     */
    default void registerJerseyControllers()
    {
    }

    boolean isEIStatusUpdated(boolean disable) throws Exception;

    /**
     * Also a no-op by default; it does work only in implementations that override it.
     */
    default void generateNginxEAProxy()
    {
    }

    boolean isEndpointIntelligenceAddonEnabled() throws Exception;

    void customGroupAdded(Long customGroupID, Long customerID, Properties cgProperties) throws Exception;

    void customGroupDeleted(Long customGroupID, Long customerID, Properties cgProperties) throws Exception;

    void customGroupModified(Long customGroupID, Long customerID, Properties cgProperties) throws Exception;

    /**
     * The only abstract method here that declares no checked exception, so callers need no try
     * block around it.
     */
    boolean showEndpointIntelligenceTab();

    /**
     * Receives one domain per call: EIDomainListener loops over its SoMEvent array and calls this
     * once per event.
     */
    void domainsDeleted(Long resourceID, Long customerID, Properties resourceProperties) throws Exception;

    void domainsNotManaged(Long resourceID, Long customerID, Properties resourceProperties) throws Exception;

    void addComputers(SoMEvent[] addedEvents) throws Exception;

    void removeComputers(SoMEvent[] removedEvents) throws Exception;

    void manageComputers(SoMEvent[] managedEvents) throws Exception;

    void unManageComputers(SoMEvent[] unmanagedEvents) throws Exception;

    void remoteOfficeAdded(RemoteOfficeEvent remoteOfficeEvent) throws Exception;

    void remoteOfficeModified(RemoteOfficeEvent remoteOfficeEvent) throws Exception;

    void remoteOfficeDeleted(RemoteOfficeEvent remoteOfficeEvent) throws Exception;

    void licenseChanged(LicenseEvent licenseEvent) throws Exception;

    void customerAdded(CustomerEvent customerEvent) throws Exception;

    void customerDeleted(CustomerEvent customerEvent) throws Exception;

    void customerUpdated(CustomerEvent customerEvent) throws Exception;

    void firstCustomerAdded(CustomerEvent customerEvent) throws Exception;

    void userAdded(UserEvent userEvent) throws Exception;

    void userDeleted(UserEvent userEvent) throws Exception;

    void userModified(UserEvent userEvent) throws Exception;

    void userManagedComputerChanged(ScopeEvent scopeEvent) throws Exception;

    void adminUserDeleted(UserEvent userEvent) throws Exception;

    void roleAdded(RoleEvent roleEvent) throws Exception;

    void roleDeleted(RoleEvent roleEvent) throws Exception;

    void roleUpdated(RoleEvent roleEvent) throws Exception;
}
