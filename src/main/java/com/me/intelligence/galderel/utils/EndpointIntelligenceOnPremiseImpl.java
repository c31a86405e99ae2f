/*
 * On-premise implementation of both intelligence API contracts, with most methods forwarding to
 * shared intelligence utilities, listeners or platform helpers. List-based computer events go to
 * the SoM listener and custom group events to the custom group listener; the SoMEvent-array
 * overloads and the domain, remote office, license, customer, user and role callbacks have empty
 * bodies. It also registers the intelligence, sensors and workflow REST controllers, maintains
 * customer and master-repository metadata, and sends notification-server requests to agents in
 * throttled batches. Several methods catch exceptions and report through a return value or null
 * instead of throwing.
 */
package com.me.intelligence.galderel.utils;

import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MeAgentServerConstants;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.remoteoffice.RemoteOfficeEvent;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authorization.RoleEvent;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.intelligence.core.common.EndpointIntelligenceCommonAPI;
import com.me.intelligence.core.factory.EndpointIntelligenceCoreAPI;
import com.me.intelligence.core.jersey.EndpointIntelligenceProvider;
import com.me.intelligence.core.listeners.EICustomGroupListenerImpl;
import com.me.intelligence.core.listeners.EISoMListenerImpl;
import com.me.intelligence.core.remoteactions.EndpointIntelligenceRemoteActions;
import com.me.intelligence.core.utils.EICommonPropertiesUtil;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.EIUtil;
import com.me.intelligence.onpremise.jersey.EndpointIntelligenceOPJerseyController;
import com.me.intelligence.onpremise.util.EndpointIntelligenceOPUtil;
import com.me.sensors.jersey.SensorsJerseyController;
import com.me.sensors.jersey.SensorsProvider;
import com.me.workflow.core.jersey.WorkflowJerseyController;
import com.me.workflow.core.jersey.WorkflowProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation class for EndpointIntelligence OnPremise Product.
 */
public class EndpointIntelligenceOnPremiseImpl implements EndpointIntelligenceCommonAPI, EndpointIntelligenceCoreAPI {

  /**
   * Both logger names match those in EIUtil, and Logger.getLogger returns the same logger for the
   * same name, so entries from both classes land together.
   */
  private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");

  private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

  @Override
  public boolean isEITablesPopulated() throws Exception {
    return EICommonUtil.populateEITables();
  }

  @Override
  public void addComputers(ArrayList<Long> computers) throws Exception {
    // Each list-based computer event goes to the matching SoM listener method, with its exceptions
    // passed on to the caller.
    EISoMListenerImpl.getInstance().computersAdded(computers);
  }

  @Override
  public void removeComputers(ArrayList<Long> computers) throws Exception {
    EISoMListenerImpl.getInstance().computersDeleted(computers);
  }

  @Override
  public void manageComputers(ArrayList<Long> computers) throws Exception {
    EISoMListenerImpl.getInstance().computersManaged(computers);
  }

  @Override
  public void unManageComputers(ArrayList<Long> computers) throws Exception {
    EISoMListenerImpl.getInstance().computersNotManaged(computers);
  }

  @Override
  public boolean isEIStatusUpdated(boolean state) throws Exception {
    boolean eiStatusUpdated;
    // A failed scheduler-state update becomes false rather than an exception, despite the throws
    // clause.
    try {
      EICommonUtil.updateEISchedulerState(state);
      eiStatusUpdated = true;
    } catch (Exception exception) {
      EXCEPTION_LOGGER.log(Level.WARNING, "Exception while updating EI Status");
      eiStatusUpdated = false;
    }
    return eiStatusUpdated;
  }

  @Override
        public void registerJerseyControllers() {
        // Each call pairs a provider key with a factory reference for its controller; the
        // intelligence, sensors and workflow APIs are all registered the same way.
        JerseyControllerLoader.getInstance().addControllerClasses(EndpointIntelligenceProvider.EIAPI, EndpointIntelligenceOPJerseyController::endpointIntelligenceJerseyController);
        JerseyControllerLoader.getInstance().addControllerClasses(SensorsProvider.SENSORSAPI, SensorsJerseyController::sensorsJerseyController);
        JerseyControllerLoader.getInstance().addControllerClasses(WorkflowProvider.WORKFLOWAPI, WorkflowJerseyController::workflowJerseyController);
    }

    public Map fetchResourceInventoryData(List resourceIDList) throws Exception {
        // A fresh InventoryUtil is created per call; the map comes straight from its warranty and
        // shipping lookup.
        InventoryUtil inventoryUtil = new InventoryUtil();
        return inventoryUtil.getResourceWarrantyAndShippingDetails(resourceIDList);
  }

        public String fetchProperty(String propName) {
        return EICommonPropertiesUtil.getProperty(propName);
    }

    public void addCustomLog(String resourceId, String jsonContent, boolean isDS, long branchId) {
        // A new EndpointIntelligenceOPUtil is built for each custom-log call, as it is for the
        // proxy call below.
        new EndpointIntelligenceOPUtil().addCustomLog(resourceId, jsonContent, isDS, branchId);
    }

  @Override
  public boolean isEndpointIntelligenceAddonEnabled() {
    return EICommonUtil.isEndpointIntelligenceAddonEnabled();
  }

  public boolean isIntelligenceTabEnabledForCustomer() {
    // EIUtil returns false for MSP customers and otherwise checks the addon status, then the tab
    // parameter; any exception during those checks gives false.
    return EIUtil.isIntelligenceTabEnabledForCustomer();
  }

  public boolean isRemoteOfficeBranch(long branchOfficeId) {
    return SoMHandler.isRemoteOfficedBranch(branchOfficeId);
  }

  @Override
        public void generateNginxEAProxy() {
        new EndpointIntelligenceOPUtil().generateNginxEAProxy();
  }

  public void updateCustomerMeta() throws Exception {
    DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
    // The tenant ID returned here, not the customer ID, picks the client-data directory searched
    // for the agent meta file.
    Long tenant_id = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerId);
    //Populates me-fw-agent meta only if the meta file exists.
    if (ApiFactory.getFileAccessAPI().isFileExists(MeAgentServerConstants.getFullClientDataDirByTargetId(tenant_id) + File.separator + MeAgentServerConstants.meFwAgentMetaFile)) {
      // The key is added first and the customer's metadata regenerated after it; when the file is
      // missing, neither step runs.
      metadataUtil.addOrUpdateCustomerMeta("me-fw-agent", customerId);
      metadataUtil.generateCustomerMetaData(customerId);
    }
  }

  public void addOrUpdateMasterRepository() throws Exception {
    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
    DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
    // For customer 5 on a Unix host the folder is "client-data/5/intelligence/ds" with file
    // "eads-component-meta.json"; the 100 is passed through as given.
    metadataUtil.addOrUpdateMasterRepository("EADSComponent", "client-data" + File.separator + customerId + File.separator + "intelligence"
        + File.separator + "ds", "eads-component-meta.json", 100, customerId);
    metadataUtil.generateCustomerMetaData(customerId);
  }

  public void updateEADSMasterRepository() throws Exception {
    // Does the same work as addOrUpdateMasterRepository under a second name.
    this.addOrUpdateMasterRepository();
  }

  public boolean updateAndGenerateCustomerMetaData(String metadataKey, Long customerId) {
    // Always true, since EIUtil returns true even after logging a failure.
    return EIUtil.updateAndGenerateCustomerMetaData(metadataKey, customerId);
  }

  public void sendAgentBulkNSRequest(ArrayList<Long> resourceIds, int requestCommand, String agentRequestBuffer) {
    try {
      // Nothing is sent, and nothing is logged, unless the NIO notification path is enabled.
      if (AgentRequestHandler.getInstance().isNIOEnabled()) {
        EA_LOGGER.log(Level.INFO, "Agent Request Buffer is: {0}, Request Command is {1}", new Object[]{agentRequestBuffer, requestCommand});
        Long currentTime = System.currentTimeMillis();
        if (!resourceIds.isEmpty()) {
          int Size = 50;
          int resource_Size = resourceIds.size();
          int no_Of_Lots = 10;
          int time_Delay = 1;
          try {
            // Only the first min(size, 50) IDs are sent; the rest of the list is ignored.
            for (int i = 0, size = Math.min(resource_Size, Size); i < size; i++) {
              Long resID = resourceIds.get(i);
              EA_LOGGER.log(Level.FINE, "AgentRequestBuffer {0}", agentRequestBuffer);
              SoMApiFactoryProvider.getNotificationServiceAPI().sendRequest(resID, agentRequestBuffer, requestCommand, "AGENT");
              int tempI = i + 1;
              // The total shown is the cap of 50, not the number of IDs actually sent.
              EA_LOGGER.log(Level.INFO, " (ResID {0}) {1} out of {2}  NSRequest is sent. [ {3} ]", new Object[]{resID, tempI, Size,
                requestCommand});
              // Pauses after every 10th request. With 35 IDs it pauses after the 10th, 20th and
              // 30th, three minutes in all; 50 or more IDs send 50 with five pauses, the last
              // after the final request.
              if ((i + 1) % no_Of_Lots == 0) {// no_Of_Lots by default is set to 10
                EA_LOGGER.log(Level.INFO, "NSRequest thread is going to sleep mode for {0} minutes for this on-demand request", new Object[]{time_Delay, currentTime});
                // Ideally , time_Delay by default is set to 1.
                Thread.sleep(time_Delay * 60 * 1000);
              }
            }
          } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while sending bulk on-demand request to NS: ", e);
          }
        }
      }
    } catch (Exception e) {
      // Failures outside the send loop, such as the NIO check, are logged as severe and not
      // rethrown.
      EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while sending bulk requests to notification server: ", e);
    }
  }

  @Override
  public void customGroupAdded(Long customGroupID, Long customerID, Properties cgProperties) throws Exception {
    // Custom group events go straight to the shared custom group listener, exceptions included.
    EICustomGroupListenerImpl.getInstance().customGroupAdded(customGroupID, customerID, cgProperties);
  }

  @Override
  public void customGroupDeleted(Long customGroupID, Long customerID, Properties cgProperties) throws Exception {
    EICustomGroupListenerImpl.getInstance().customGroupDeleted(customGroupID, customerID, cgProperties);
  }

  @Override
  public void customGroupModified(Long customGroupID, Long customerID, Properties cgProperties) throws Exception {
    EICustomGroupListenerImpl.getInstance().customGroupModified(customGroupID, customerID, cgProperties);
  }

  @Override
  public boolean showEndpointIntelligenceTab() {
    // A missing parameter gives false; otherwise parseBoolean gives true only for "true" in any
    // letter case.
    boolean enabledStatus = Boolean.FALSE;

    String tabStatus = SyMUtil.getSyMParameter("showIntelTab");
    if(tabStatus != null) {
      enabledStatus = Boolean.parseBoolean(tabStatus);
    }
    return enabledStatus;
  }

  public Long getRemoteActionID(String id) {
    try {
      // The remote action is looked up for the current user's ID; on any exception the method
      // returns null.
      return (new EndpointIntelligenceRemoteActions()).getRemoteActionDetails(id, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
    } catch (Exception e) {
      EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while get remote action ID");
    }
    return null;
  }

  @Override public void domainsDeleted(Long domainId, Long customerId, Properties domainProperties) throws Exception {
    //Empty method
  }

  @Override public void domainsNotManaged(Long domainId, Long customerId, Properties domainProperties) throws Exception {
    //Empty method
  }

  @Override public void addComputers(SoMEvent[] soMEvents) throws Exception {
    //Empty method
  }

  @Override public void removeComputers(SoMEvent[] soMEvents) throws Exception {
    //Empty method
  }

  @Override public void manageComputers(SoMEvent[] soMEvents) throws Exception {
    //Empty method
  }

  @Override public void unManageComputers(SoMEvent[] soMEvents) throws Exception {
    //Empty method
  }

  @Override public void remoteOfficeAdded(RemoteOfficeEvent remoteOfficeEvent) throws Exception {
    //Empty method
  }

  @Override public void remoteOfficeModified(RemoteOfficeEvent remoteOfficeEvent) throws Exception {
    //Empty method
  }

  @Override public void remoteOfficeDeleted(RemoteOfficeEvent remoteOfficeEvent) throws Exception {
    //Empty method
  }

  @Override public void licenseChanged(LicenseEvent licenseEvent) throws Exception {
    //Empty method
  }

  @Override public void customerAdded(CustomerEvent customerEvent) throws Exception {
    //Empty method
  }

  @Override public void customerDeleted(CustomerEvent customerEvent) throws Exception {
    //Empty method
  }

  @Override public void customerUpdated(CustomerEvent customerEvent) throws Exception {
    //Empty method
  }

  @Override public void firstCustomerAdded(CustomerEvent customerEvent) throws Exception {
    //Empty method
  }

  @Override public void userAdded(UserEvent userEvent) throws Exception {
    //Empty method
  }

  @Override public void userDeleted(UserEvent userEvent) throws Exception {
    //Empty method
  }

  @Override public void userModified(UserEvent userEvent) throws Exception {
    //Empty method
  }

  @Override public void userManagedComputerChanged(ScopeEvent scopeEvent) throws Exception {
    //Empty method
  }

  @Override public void adminUserDeleted(UserEvent userEvent) throws Exception {
    //Empty method
  }

  @Override public void roleAdded(RoleEvent customerEvent) throws Exception {
    //Empty method
  }

  @Override public void roleDeleted(RoleEvent customerEvent) throws Exception {
    //Empty method
  }

  @Override public void roleUpdated(RoleEvent customerEvent) throws Exception {
    //Empty method
  }
}
