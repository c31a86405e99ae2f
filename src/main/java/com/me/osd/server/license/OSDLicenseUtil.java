package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.license.OSDLicenseAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.server.constants.OSDConstants;

import java.util.Properties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Licence-side lookups of the OS deployment add-on. A machine counts as deployed by OS deployment
 * when one of its MAC addresses (ManagedComputerMacRel) is among the deployed machines' addresses
 * (DeployedMACAddresses, DeployedMachines), the tables the add-on's image deployment fills. As the
 * product's OSDLicenseAPI it counts the machines deployed with an image (LIVE_STATUS
 * TARGET_DEPLOYED_STATUS) against those the licence's OSDeployer module allows.
 */
public class OSDLicenseUtil implements OSDLicenseAPI {

    private static final Logger LOGGER = Logger.getLogger("OSDLogger");

    private static OSDLicenseUtil osdLicenseUtil = null;

    public static synchronized OSDLicenseUtil getInstance() {
        if (osdLicenseUtil == null) {
            osdLicenseUtil = new OSDLicenseUtil();
        }
        return osdLicenseUtil;
    }

    /**
     * Whether a computer with this service tag (InvComputer.SERVICETAG, case ignored) was deployed
     * with an image; false for an empty tag or when the lookup fails.
     */
    public boolean isServiceTagDeployedByOSD(String serviceTag) {
        if (serviceTag == null || serviceTag.trim().isEmpty()) {
            return false;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            query.addJoin(new Join("InvComputer", "ManagedComputerMacRel", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addJoin(new Join("ManagedComputerMacRel", "DeployedMACAddresses", new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 2));
            query.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 2));
            query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
            query.setCriteria(new Criteria(Column.getColumn("InvComputer", "SERVICETAG"), serviceTag.trim(), 0, false));
            return DBUtil.getRecordCount(query) > 0;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while checking whether service tag " + serviceTag + " was deployed by OS deployment", e);
            return false;
        }
    }

    private int countDeployedMachines(Criteria criteria) {
        try {
            Criteria deployed = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, 0);
            return DBUtil.getRecordCount("DeployedMachines", "MACHINE_ID", criteria == null ? deployed : deployed.and(criteria));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while counting the machines deployed by OS deployment", e);
            return -1;
        }
    }

    /** The machines deployed with an image, of all types; -1 when they can't be counted. */
    @Override
    public int getDeployedMachinesCount() {
        return countDeployedMachines(null);
    }

    /** The machines of the type (1 servers, 2 workstations) deployed with an image; -1 when they can't be counted. */
    @Override
    public int getDeployedMachinesCount(int machineType) {
        return countDeployedMachines(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), machineType, 0));
    }

    /**
     * The machines of the type (1 servers, 2 workstations) the licence's OSDeployer module allows
     * (NumberOfServerMachines, NumberOfWorkstationMachines); "0" when the licence names none.
     */
    @Override
    public String getLicensedMachineCount(int machineType) {
        Properties osdProps = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
        String count = osdProps == null ? null : osdProps.getProperty(machineType == OSDConstants.SERVER_OS_STATUS ? "NumberOfServerMachines" : "NumberOfWorkstationMachines");
        return count == null || count.trim().isEmpty() ? "0" : count.trim();
    }
}
