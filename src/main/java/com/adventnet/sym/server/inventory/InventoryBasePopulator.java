/*
 * Wires together the populators and handlers that process one agent's inventory data, and gives
 * each one a reference back to this object so they can reach one another through its getters. The
 * constructor's flag decides whether six core helpers come from their classes' getInstance methods
 * or are newly constructed; the other thirteen are always created new. After construction,
 * populateInventoryDetails passes the agent payload to the InventoryDataPopulator. The other
 * populators read the resource details and the staged add and update DataObjects through that
 * populator.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.queue.DCQueueData;

import org.json.JSONObject;

public class InventoryBasePopulator {

    /**
     * Central populator. Other helpers read its resource ID, computer name, customer ID and staged
     * DataObjects through getInventoryDataPopulator.
     */
    private InventoryDataPopulator inventoryDataPopulator = null;
    private InvSoftwareDataPopulator invSoftwareDataPopulator = null;
    private InventoryDataPopulatorUtil inventoryDataPopulatorUtil = null;
    private InventoryHardwareDataPopulator inventoryHardwareDataPopulator = null;
    private InventoryDataHandler inventoryDataHandler = null;
    private InventoryDriverDataPopulator inventoryDriverDataPopulator = null;
    private InvSystemUsersDataPopulator invSystemUsersDataPopulator = null;
    private InvSharesDataPopulator invSharesDataPopulator = null;
    private InvServicesDataPopulator invServicesDataPopulator = null;
    private InvGroupsDataPopulator invGroupsDataPopulator = null;
    private InvCertificateDataPopulator invCertificateDataPopulator = null;
    private InventoryComputerDataHandler inventoryComputerDataHandler = null;
    private InvDataUpdateHandler invDataUpdateHandler = null;
    private InvWinFirewallStatusPopulator invWinFirewallStatusPopulator = null;
    private InvMacSecurityStatusPopulator invMacSecurityStatusPopulator = null;
    private InvFirewallStatusPopulator invFirewallStatusPopulator = null;
    private InvBitlockerDataPopulator invBitlockerDataPopulator = null;
    private InvAntiVirusDataPopulator invAntiVirusDataPopulator = null;
    private InvVirtualMachineDataPopulation invVirtualMachineDataPopulation = null;

    public static boolean staticFlag;

    /**
     * All nineteen helpers are assigned before any of them receives this reference, so no helper
     * is handed a base whose fields are still unset.
     */
    public InventoryBasePopulator(boolean staticFlag) {
        // The argument is written into a static field, so the value from the latest construction
        // is what every instance, and any code reading InventoryBasePopulator.staticFlag, sees.
        this.staticFlag = staticFlag;
        if(staticFlag){
            // With the flag set, these six are obtained through each class's getInstance instead
            // of a constructor, and the setInventoryBasePopulator calls below go to those returned
            // objects.
            inventoryDataPopulatorUtil = InventoryDataPopulatorUtil.getInstance();
            inventoryDataPopulator = InventoryDataPopulator.getInstance();
            invSoftwareDataPopulator = InvSoftwareDataPopulator.getInstance();
            inventoryHardwareDataPopulator = InventoryHardwareDataPopulator.getInstance();
            inventoryDataHandler = InventoryDataHandler.getInstance();
            inventoryComputerDataHandler = InventoryComputerDataHandler.getInstance();
        }else{
            // Without the flag, this base constructs its own six objects.
            inventoryDataPopulatorUtil = new InventoryDataPopulatorUtil();
            inventoryDataPopulator = new InventoryDataPopulator();
            invSoftwareDataPopulator = new InvSoftwareDataPopulator();
            inventoryHardwareDataPopulator = new InventoryHardwareDataPopulator();
            inventoryDataHandler = new InventoryDataHandler();
            inventoryComputerDataHandler = new InventoryComputerDataHandler();
        }

        // These thirteen are constructed new in both modes. The firewall populator's setter keeps
        // only its first value, and it receives its first value from this base, so its
        // back-reference is always this base.
        inventoryDriverDataPopulator = new InventoryDriverDataPopulator();
        invSystemUsersDataPopulator = new InvSystemUsersDataPopulator();
        invSharesDataPopulator = new InvSharesDataPopulator();
        invServicesDataPopulator = new InvServicesDataPopulator();
        invGroupsDataPopulator = new InvGroupsDataPopulator();
        invCertificateDataPopulator = new InvCertificateDataPopulator();
        invDataUpdateHandler = new InvDataUpdateHandler();
        invWinFirewallStatusPopulator = new InvWinFirewallStatusPopulator();
        invMacSecurityStatusPopulator = new InvMacSecurityStatusPopulator();
        invFirewallStatusPopulator = new InvFirewallStatusPopulator();
        invBitlockerDataPopulator = new InvBitlockerDataPopulator();
        invAntiVirusDataPopulator =new InvAntiVirusDataPopulator();
        invVirtualMachineDataPopulation = new InvVirtualMachineDataPopulation();

        // Each of the nineteen helpers receives this base as the last step of construction. A
        // helper is therefore only usable through a base once the constructor has returned.
        inventoryDataPopulator.setInventoryBasePopulator(this);
        inventoryDataPopulatorUtil.setInventoryBasePopulator(this);
        invSoftwareDataPopulator.setInventoryBasePopulator(this);
        inventoryHardwareDataPopulator.setInventoryBasePopulator(this);
        inventoryDataHandler.setInventoryBasePopulator(this);
        inventoryDriverDataPopulator.setInventoryBasePopulator(this);
        invSystemUsersDataPopulator.setInventoryBasePopulator(this);
        invSharesDataPopulator.setInventoryBasePopulator(this);
        invServicesDataPopulator.setInventoryBasePopulator(this);
        invGroupsDataPopulator.setInventoryBasePopulator(this);
        invCertificateDataPopulator.setInventoryBasePopulator(this);
        inventoryComputerDataHandler.setInventoryBasePopulator(this);
        invDataUpdateHandler.setInventoryBasePopulator(this);
        invWinFirewallStatusPopulator.setInventoryBasePopulator(this);
        invMacSecurityStatusPopulator.setInventoryBasePopulator(this);
        invFirewallStatusPopulator.setInventoryBasePopulator(this);
        invBitlockerDataPopulator.setInventoryBasePopulator(this);
        invAntiVirusDataPopulator.setInventoryBasePopulator(this);
        invVirtualMachineDataPopulation.setInventoryBasePopulator(this);
    }

    /**
     * Entry point for an agent payload. It forwards all five arguments unchanged to the
     * InventoryDataPopulator; failures surface as InventoryDataPopulationException.
     */
    public void populateInventoryDetails(JSONObject agentData,boolean isDiffData,DCQueueData queueData,boolean isSWNotification, boolean isUserData) throws InventoryDataPopulationException{
        inventoryDataPopulator.populateInventoryDetails(agentData,isDiffData,queueData,isSWNotification,isUserData);
    }

    /**
     * Returns the same object for the life of this base. In the firewall populator, it supplies
     * the resource ID, computer name, customer ID and the add and update DataObjects.
     */
    public InventoryDataPopulator getInventoryDataPopulator() {
        return inventoryDataPopulator;
    }

    /**
     * In static mode, this getter and the next three return the objects obtained from getInstance;
     * otherwise they return this base's own copies.
     */
    public InvSoftwareDataPopulator getInvSoftwareDataPopulator() {
        return invSoftwareDataPopulator;
    }

    public InventoryDataPopulatorUtil getInventoryDataPopulatorUtil() {
        return inventoryDataPopulatorUtil;
    }

    public InventoryHardwareDataPopulator getInventoryHardwareDataPopulator() {
        return inventoryHardwareDataPopulator;
    }

    public InventoryDataHandler getInventoryDataHandler() {
        return inventoryDataHandler;
    }

    /**
     * From here on, the getters return helpers created per base in either mode. The exception is
     * getInventoryComputerDataHandler, which follows the flag.
     */
    public InventoryDriverDataPopulator getInventoryDriverDataPopulator() {
        return inventoryDriverDataPopulator;
    }

    public InvSystemUsersDataPopulator getInvSystemUsersDataPopulator() {
        return invSystemUsersDataPopulator;
    }

    public InvSharesDataPopulator getInvSharesDataPopulator() {
        return invSharesDataPopulator;
    }

    public InvServicesDataPopulator getInvServicesDataPopulator() {
        return invServicesDataPopulator;
    }

    public InvCertificateDataPopulator getInvCertificateDataPopulator() {
        return invCertificateDataPopulator;
    }

    public InvGroupsDataPopulator getInvGroupsDataPopulator(){
        return invGroupsDataPopulator;
    }

    /**
     * Follows the constructor flag: it returns the getInstance result in static mode and this
     * base's own handler otherwise.
     */
    public InventoryComputerDataHandler getInventoryComputerDataHandler() {
        return inventoryComputerDataHandler;
    }

    public InvDataUpdateHandler getInvDataUpdateHandler() {
        return invDataUpdateHandler;
    }

    public InvAntiVirusDataPopulator getInvAntiVirusDataPopulator() {
        return invAntiVirusDataPopulator;
    }

    public InvBitlockerDataPopulator getInvBitlockerDataPopulator() {
        return invBitlockerDataPopulator;
    }

    public InvFirewallStatusPopulator getInvFirewallStatusPopulator() {
        return invFirewallStatusPopulator;
    }

    public InvMacSecurityStatusPopulator getInvMacSecurityStatusPopulator() {
        return invMacSecurityStatusPopulator;
    }

    /**
     * Returns the firewall status populator created in the constructor, already bound to this
     * base.
     */
    public InvWinFirewallStatusPopulator getInvWinFirewallStatusPopulator() {
        return invWinFirewallStatusPopulator;
    }

    /**
     * No getter creates or replaces a helper, so each one returns the reference fixed during
     * construction.
     */
    public InvVirtualMachineDataPopulation getInvVirtualMachineDataPopulation() {
        return invVirtualMachineDataPopulation;
    }
}
