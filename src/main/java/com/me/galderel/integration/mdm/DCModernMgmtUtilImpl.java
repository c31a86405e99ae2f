/*
 * Answers count, lookup and status questions about managed computers, OS-deployed machines and
 * mobile devices for the modern-management interface. The count methods each build a SelectQuery
 * that joins Resource, ManagedComputerMacRel, ManagedComputer, DeployedMACAddresses and
 * DeployedMachines. Most of them start from the SoMUtil scope criteria, then read a single
 * distinct count through RelationalAPI and close the dataset and connection in a finally block.
 * The OSD listing methods return plain maps and lists that are built from DeployedMACAddresses and
 * DeployedMachines rows. Most device and location methods hand the call to an MDM handler
 * singleton, or to a handler created for that call. Errors are usually logged and turned into a
 * default value, though some methods throw them to the caller instead.
 */
package com.me.galderel.integration.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mdm.DeviceDetails;
import com.adventnet.sym.server.mdm.api.MdmInvDataProcessor;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.inv.InventoryUtil;
import com.adventnet.sym.server.mdm.iosnativeapp.IosNativeAgentSettingsHandler;
import com.adventnet.sym.server.mdm.iosnativeapp.IosNativeAppHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.ModernManagementUtilAPI;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.export.ExportRequestDetailsHandler;
import com.me.mdm.server.inv.actions.InvActionUtilProvider;
import com.me.mdm.server.inv.actions.resource.InventoryAction;
import com.me.mdm.server.inv.actions.resource.InventoryActionList;
import com.me.mdm.server.location.lostmode.LostModeDataHandler;
import com.me.mdm.server.settings.MDMAgentSettingsHandler;
import com.me.mdm.server.settings.location.LocationErrorFactors;
import com.me.mdm.server.settings.location.LocationSettingsDataHandler;
import com.me.mdm.server.settings.location.MDMGeoLocationHandler;
import com.me.osd.server.constants.OSDConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONException;
import org.json.simple.JSONObject;

/**
 * Keeps no mutable state apart from its two loggers, so no method depends on an earlier call
 * having been made on the same instance.
 */
public class DCModernMgmtUtilImpl implements ModernManagementUtilAPI {
    /**
     * Used by the license, device-status, inventory and location-export methods for their error
     * and info messages.
     */
    private Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    /**
     * Used by the count queries, the deployed-MAC check and the two CustomerParams error readers.
     */
    private Logger somLogger = Logger.getLogger("SoMLogger");

    /**
     * Counts distinct computer resources in scope that are linked through a MAC address to a
     * DeployedMachines row whose LIVE_STATUS equals TARGET_DEPLOYED_STATUS. The domain,
     * agent-status and machine-type filters are optional. Unlike the other count methods, a query
     * or close failure reaches the caller as SyMException 1001 rather than being turned into 0.
     */
    @Override
    public int getUnifiedMCAndImgDeploymentCount(final String domainName, final Integer agentStatus,
                                                 final Boolean isServer) throws SyMException {
        int recordCount = 0;
        final String baseTblName = "Resource";
        final Table baseTable = Table.getTable(baseTblName);
        final SelectQuery query = new SelectQueryImpl(baseTable);
        // The join chain goes from Resource to its MAC rows and its ManagedComputer row, then
        // matches the MAC text in DeployedMACAddresses, then follows MAC_ADDRESS_ID into
        // DeployedMachines. All four joins use join type 2.
        query.addJoin(new Join(baseTblName, "ManagedComputerMacRel", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join(baseTblName, "ManagedComputer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputerMacRel", "DeployedMACAddresses",
                              new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 2));
        query.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[]{"MAC_ADDRESS_ID"},
                              new String[]{"MAC_ADDRESS_ID"}, 2));
        // The scope criteria from SoMUtil form the base, and every later filter is ANDed onto it
        // in the order it is built.
        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                OSDConstants.TARGET_DEPLOYED_STATUS, 0);
        // A null isServer leaves MACHINE_TYPE unfiltered. TRUE compares it with 1 and FALSE
        // compares it with 2.
        if (isServer != null) {
            deployedMACCrit = deployedMACCrit.and(Column.getColumn("DeployedMachines", "MACHINE_TYPE"),
                                                  isServer ? 1 : 2, 0);
        }
        managedStatusCrit = managedStatusCrit.and(deployedMACCrit);
        // A null domainName adds no filter on DOMAIN_NETBIOS_NAME, so computers in every domain
        // are counted.
        if (domainName != null) {
            final Column resNameCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            final Criteria resNameCri = new Criteria(resNameCol, domainName, 0, false);
            managedStatusCrit = managedStatusCrit.and(resNameCri);
        }
        // The agentStatus value is compared directly with ManagedComputer.INSTALLATION_STATUS;
        // null skips this filter.
        if (agentStatus != null) {
            final Column statusCol = Column.getColumn("ManagedComputer", "INSTALLATION_STATUS");
            final Criteria agentStCri = new Criteria(statusCol, agentStatus, 0);
            managedStatusCrit = managedStatusCrit.and(agentStCri);
        }
        query.setCriteria(managedStatusCrit);
        // The count is taken over distinct RESOURCE_ID values because one computer can join to
        // several deployed MAC rows. For example, resource 5 with two live deployed MACs yields
        // two joined rows but adds 1 to the count.
        Column selCol = new Column("Resource", "RESOURCE_ID");
        selCol = selCol.distinct().count();
        query.addSelectColumn(selCol);
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            // The aggregate returns one row. Its first column becomes the result, and a null value
            // leaves recordCount at 0.
            while (ds.next()) {
                final Object value = ds.getValue(1);
                if (value != null) {
                    recordCount = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            this.somLogger.log(Level.SEVERE,
                               "Caught exception while retrieving  mc/image deployment count for domain: " + domainName,
                               ex);
            throw new SyMException(1001,
                                   "Exception occured while retrieving  mc/image deployment count", ex);
        } catch (SQLException ex2) {
            this.somLogger.log(Level.SEVERE,
                               "Caught exception while retrieving  mc/image deployment count for domain : " + domainName,
                               ex2);
            throw new SyMException(1001,
                                   "Exception occured while retrieving  mc/image deployment count", ex2);
        }
        finally {
            // The finally block closes the dataset and the connection even after a failed query;
            // an SQLException while closing is also thrown as SyMException 1001.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex3) {
                throw new SyMException(1001,
                                       "Exception occured while getting unified mc/image deployment count", ex3);
            }

        }

        return recordCount;
    }

    /**
     * Reports whether a MAC address belongs to a DeployedMachines row whose LIVE_STATUS equals
     * TARGET_DEPLOYED_STATUS. The answer is FALSE whenever the endpoint service is not enabled,
     * the address is null, nothing matches or the lookup throws.
     */
    @Override
    public Boolean isDeployedMacAddress(final String macAddress) {
        if (LicenseProvider.getInstance().isEndpointServiceEnabled() && macAddress != null) {
            final String baseTblName = "DeployedMachines";
            final Table baseTable = Table.getTable(baseTblName);
            final SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses",
                                   new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 2));
            final Column macAddressCol = Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS");
            // The address is compared with DeployedMACAddresses.MAC_ADDRESS, and the
            // deployed-status test is ANDed on, so a matching MAC on a machine in another live
            // status gives FALSE.
            Criteria macAddressCri = new Criteria(macAddressCol, macAddress, 0, false);
            macAddressCri = macAddressCri.and(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                           OSDConstants.TARGET_DEPLOYED_STATUS, 0));
            query.setCriteria(macAddressCri);
            final Column selCol = new Column("DeployedMachines", "MACHINE_ID");
            query.addSelectColumn(selCol);
            try {
                // Any non-empty DataObject means at least one MACHINE_ID row matched. Exceptions
                // are only logged, so the method falls through to FALSE.
                final DataObject resDO = DataAccess.get(query);
                if (resDO != null && !resDO.isEmpty()) {
                    return Boolean.TRUE;
                }
            } catch (Exception ex) {
                this.somLogger.log(Level.SEVERE, "Caught exception while retrieving  deployed mac status : ", ex);

            }
        }
        return Boolean.FALSE;
    }

    /**
     * Counts distinct in-scope computer resources that have a live deployed MAC and also have a
     * ComputerToDeviceMapping row that passes the DEVICE_ID test. Failures are logged and the
     * result is 0 unless the count had already been read.
     */
    @Override
    public int getUEMCommonDeviceCount() {
        int recordCount = 0;
        final String baseTblName = "Resource";
        final Table baseTable = Table.getTable(baseTblName);
        final SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTblName, "ManagedComputerMacRel", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join(baseTblName, "ManagedComputer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputerMacRel", "DeployedMACAddresses",
                              new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 2));
        query.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[]{"MAC_ADDRESS_ID"},
                              new String[]{"MAC_ADDRESS_ID"}, 2));
        // This method is the only one that adds ComputerToDeviceMapping through join type 2 on
        // RESOURCE_ID, so each counted computer must pass through that table.
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                OSDConstants.TARGET_DEPLOYED_STATUS, 0);
        managedStatusCrit = managedStatusCrit.and(deployedMACCrit);
        // DEVICE_ID is tested against -1 with comparator 1. The OSD and DC counts further down
        // test the same column against -1 with comparator 0 or against null.
        final Criteria deviceIDCrit = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"),
                                                   new Long(-1L), 1);
        managedStatusCrit = managedStatusCrit.and(deviceIDCrit);
        query.setCriteria(managedStatusCrit);
        Column selCol = new Column("Resource", "RESOURCE_ID");
        selCol = selCol.distinct().count();
        query.addSelectColumn(selCol);
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                final Object value = ds.getValue(1);
                if (value != null) {
                    recordCount = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            this.somLogger.log(Level.SEVERE, "Caught QueryConstructionException while retrieving getUEMCommonDeviceCount: " +
                                             ex);

        } catch (SQLException ex2) {
            this.somLogger.log(Level.SEVERE, "Caught SQLException while retrieving getUEMCommonDeviceCount : " + ex2);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex3) {
                this.somLogger.log(Level.SEVERE,
                                   "Caught SQLException while retrieving  getUEMCommonDeviceCount finally : " + ex3);
            }

        }

        return recordCount;
    }

    /**
     * Counts distinct in-scope computers on the given OS_PLATFORM whose DeployedMachines
     * LIVE_STATUS is compared with TARGET_DEPLOYED_STATUS through comparator 1 or is null, and
     * whose DEVICE_ID passes the same comparator-1 test against -1 as in getUEMCommonDeviceCount.
     * Failures are logged and give 0.
     */
    @Override
    public int getUEMDCMDMDeviceCount(final Integer platform) {
        int recordCount = 0;
        final String baseTblName = "Resource";
        final Table baseTable = Table.getTable(baseTblName);
        final SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTblName, "ManagedComputerMacRel", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join(baseTblName, "ManagedComputer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        // This join uses type 1, whereas the common and OSD counts use type 2 for the same link.
        query.addJoin(new Join("ManagedComputerMacRel", "DeployedMACAddresses",
                              new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 1));
        query.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[]{"MAC_ADDRESS_ID"},
                              new String[]{"MAC_ADDRESS_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        // The platform value is compared with Computer.OS_PLATFORM, which is reached through the
        // extra ManagedComputer-to-Computer join.
        final Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
                                                   platform, 0);
        // LIVE_STATUS is compared with TARGET_DEPLOYED_STATUS using comparator 1 and ORed with a
        // null test, and this pair is then ANDed with the platform test.
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                OSDConstants.TARGET_DEPLOYED_STATUS, 1);
        deployedMACCrit = deployedMACCrit.or(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                          null, 0));
        managedStatusCrit = managedStatusCrit.and(deployedMACCrit).and(platformCrit);
        final Criteria deviceIDCrit = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"),
                                                   new Long(-1L), 1);
        managedStatusCrit = managedStatusCrit.and(deviceIDCrit);
        query.setCriteria(managedStatusCrit);
        Column selCol = new Column("Resource", "RESOURCE_ID");
        selCol = selCol.distinct().count();
        query.addSelectColumn(selCol);
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                final Object value = ds.getValue(1);
                if (value != null) {
                    recordCount = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            this.somLogger.log(Level.SEVERE, "Caught QueryConstructionException while retrieving getUEMDCMDMDeviceCount: " +
                                             ex);

        } catch (SQLException ex2) {
            this.somLogger.log(Level.SEVERE, "Caught SQLException while retrieving getUEMDCMDMDeviceCount : " + ex2);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex3) {
                this.somLogger.log(Level.SEVERE,
                                   "Caught SQLException while retrieving getUEMDCMDMDeviceCount finally : " + ex3);
            }
        }

        return recordCount;
    }

    /**
     * Counts distinct in-scope computers that have a live deployed MAC and whose
     * ComputerToDeviceMapping DEVICE_ID equals -1 through comparator 0 or is null. Errors are
     * logged and the count falls back to 0.
     */
    @Override
    public int getUEMDCOSDDeviceCount() {
        int recordCount = 0;
        final String baseTblName = "Resource";
        final Table baseTable = Table.getTable(baseTblName);
        final SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTblName, "ManagedComputerMacRel", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join(baseTblName, "ManagedComputer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputerMacRel", "DeployedMACAddresses",
                              new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 2));
        query.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[]{"MAC_ADDRESS_ID"},
                              new String[]{"MAC_ADDRESS_ID"}, 2));
        // ComputerToDeviceMapping is joined with type 1 here, while getUEMCommonDeviceCount joins
        // it with type 2.
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 1));
        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                OSDConstants.TARGET_DEPLOYED_STATUS, 0);
        managedStatusCrit = managedStatusCrit.and(deployedMACCrit);
        // The DEVICE_ID test pairs comparator 0 against -1 with a null test; both sides are ORed
        // and then ANDed onto the scope and live-status criteria.
        Criteria deviceIDCrit = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"),
                                             new Long(-1L), 0);
        deviceIDCrit = deviceIDCrit.or(new Criteria(Column.getColumn("ComputerToDeviceMapping",
                                                                     "DEVICE_ID"), null, 0));
        managedStatusCrit = managedStatusCrit.and(deviceIDCrit);
        query.setCriteria(managedStatusCrit);
        Column selCol = new Column("Resource", "RESOURCE_ID");
        selCol = selCol.distinct().count();
        query.addSelectColumn(selCol);
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                final Object value = ds.getValue(1);
                if (value != null) {
                    recordCount = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            this.somLogger.log(Level.SEVERE, "Caught QueryConstructionException while retrieving getUEMDCMDMDeviceCount: " +
                                             ex);

        } catch (SQLException ex2) {
            this.somLogger.log(Level.SEVERE, "Caught SQLException while retrieving getUEMDCMDMDeviceCount : " + ex2);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex3) {
                this.somLogger.log(Level.SEVERE,
                                   "Caught SQLException while retrieving getUEMDCMDMDeviceCount finally : " + ex3);
            }

        }

        return recordCount;
    }

    /**
     * Combines the platform and LIVE_STATUS tests of getUEMDCMDMDeviceCount with the DEVICE_ID
     * test of getUEMDCOSDDeviceCount. Both DeployedMACAddresses and ComputerToDeviceMapping are
     * joined with type 1, and errors are logged and give 0.
     */
    @Override
    public int getUEMDCDeviceCount(final Integer platform) {
        int recordCount = 0;
        final String baseTblName = "Resource";
        final Table baseTable = Table.getTable(baseTblName);
        final SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTblName, "ManagedComputerMacRel", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join(baseTblName, "ManagedComputer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputerMacRel", "DeployedMACAddresses",
                              new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 1));
        query.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[]{"MAC_ADDRESS_ID"},
                              new String[]{"MAC_ADDRESS_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 1));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 2));

        // The scope criteria are ANDed with the LIVE_STATUS pair, then the platform test, then the
        // DEVICE_ID pair, in that order.
        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        final Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
                                                   platform, 0);
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                OSDConstants.TARGET_DEPLOYED_STATUS, 1);
        deployedMACCrit = deployedMACCrit.or(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                          null, 0));
        managedStatusCrit = managedStatusCrit.and(deployedMACCrit).and(platformCrit);

        Criteria deviceIDCrit = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"),
                                             new Long(-1L), 0);
        deviceIDCrit = deviceIDCrit.or(new Criteria(Column.getColumn("ComputerToDeviceMapping",
                                                                     "DEVICE_ID"), null, 0));
        managedStatusCrit = managedStatusCrit.and(deviceIDCrit);
        query.setCriteria(managedStatusCrit);
        Column selCol = new Column("Resource", "RESOURCE_ID");
        selCol = selCol.distinct().count();
        query.addSelectColumn(selCol);
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                final Object value = ds.getValue(1);
                if (value != null) {
                    recordCount = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            this.somLogger.log(Level.SEVERE, "Caught QueryConstructionException while retrieving getUEMDCMDMDeviceCount: " +
                                             ex);
        } catch (SQLException ex2) {
            this.somLogger.log(Level.SEVERE, "Caught SQLException while retrieving getUEMDCMDMDeviceCount : " + ex2);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex3) {
                this.somLogger.log(Level.SEVERE,
                                   "Caught SQLException while retrieving getUEMDCMDMDeviceCount finally : " + ex3);
            }
        }
        return recordCount;
    }

    /**
     * Counts distinct deployed MAC address ids whose DeployedMachines LIVE_STATUS equals
     * TARGET_DEPLOYED_STATUS and whose linked ManagedComputer MANAGED_STATUS passes the test
     * against 61 or is null. Failures are logged and give 0.
     */
    @Override
    public int getUEMOSDDeploymentCount() {
        int recordCount = 0;
        // The query starts from DeployedMACAddresses instead of Resource, with the computer tables
        // joined by type 1.
        final String baseTblName = "DeployedMACAddresses";
        final Table baseTable = Table.getTable(baseTblName);
        final SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTblName, "DeployedMachines", new String[]{"MAC_ADDRESS_ID"},
                              new String[]{"MAC_ADDRESS_ID"}, 2));
        query.addJoin(new Join(baseTblName, "ManagedComputerMacRel", new String[]{"MAC_ADDRESS"},
                              new String[]{"MAC_ADDRESS"}, 1));
        query.addJoin(new Join("ManagedComputerMacRel", "ManagedComputer", new String[]{"RESOURCE_ID"},
                              new String[]{"RESOURCE_ID"}, 1));

        // This count has no SoMUtil scope criteria. Its only filters are the MANAGED_STATUS pair
        // (comparator 1 against 61, or null) and the live-status test.
        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
                                                  new Integer(61), 1);
        managedStatusCrit = managedStatusCrit.or(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
                                                              null, 0));
        final Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                      OSDConstants.TARGET_DEPLOYED_STATUS, 0);
        managedStatusCrit = managedStatusCrit.and(deployedMACCrit);
        query.setCriteria(managedStatusCrit);
        // The count runs over DeployedMachines.MAC_ADDRESS_ID, so the result counts deployed
        // machine entries, not computer resources.
        Column selCol = new Column("DeployedMachines", "MAC_ADDRESS_ID");
        selCol = selCol.distinct().count();
        query.addSelectColumn(selCol);
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                final Object value = ds.getValue(1);
                if (value != null) {
                    recordCount = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            this.somLogger.log(Level.SEVERE, "Caught QueryConstructionException while retrieving getUEMDCMDMDeviceCount: " +
                                             ex);

        } catch (SQLException ex2) {
            this.somLogger.log(Level.SEVERE, "Caught SQLException while retrieving getUEMDCMDMDeviceCount : " + ex2);

        } finally {
            try {

                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex3) {
                this.somLogger.log(Level.SEVERE,
                                   "Caught SQLException while retrieving getUEMDCMDMDeviceCount finally : " + ex3);
            }
        }

        return recordCount;
    }

    /**
     * Collects CustomerParams rows whose PARAM_NAME matches "ModernMgmtError_" under comparator 10
     * into a JSON object that maps each PARAM_NAME to its PARAM_VALUE. The query carries no
     * customer filter.
     */
    @Override
    public JSONObject getUEMDeploymentErrors() {
        final JSONObject jsonObject = new JSONObject();
        try {
            CustomerInfoUtil.getInstance().getCustomerId();
            final SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomerParams"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerParams", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"),
                                                 "ModernMgmtError_", 10));
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            final Iterator iterator = dataObject.getRows("CustomerParams");
            // Rows are put in by PARAM_NAME, so if two rows share a name, the one iterated later
            // overwrites the earlier value.
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                final String key = (String) row.get("PARAM_NAME");
                final String value = (String) row.get("PARAM_VALUE");
                jsonObject.put(key, value);
            }
        } catch (Exception e) {
            this.somLogger.log(Level.SEVERE, "Exception in getUEMDeploymentErrors()", e);
        }
        return jsonObject;
    }

    /**
     * Returns the NSRequestFailedInModernMgmt parameter for the current customer as stored, or the
     * string "false" when it is absent or the lookup throws.
     */
    @Override
    public String getUEMNSFailuresErrors() {
        String nsfailed = "false";
        try {
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            final String valueFromDB = CustomerParamsHandler.getInstance().getParameterValue("NSRequestFailedInModernMgmt",
                                                                                             customerID);
            if (valueFromDB != null) {
                nsfailed = valueFromDB;
            }
        } catch (Exception e) {
            this.somLogger.log(Level.SEVERE, "Exception in NSRequestFailedForModernMgmt()", e);
        }
        return nsfailed;
    }

    /**
     * Outside UEM, trial and free licenses and MSP setups, this collects the enrollment request
     * ids of managed devices outside the resource-type-121 and platform 3 or 1 group, and passes
     * them as a comma-separated string to MDMUtil.updateFreeEditionDetails.
     */
    public void disableTrialPostHandling() {
        final String productType = LicenseProvider.getInstance().getProductType();
        final String licenseVersion = LicenseProvider.getInstance().getLicenseVersion();
        final String licenseType = LicenseProvider.getInstance().getLicenseType();
        try {
            // All five checks must hold. A null license version, product type or license type
            // throws NullPointerException here, which the catch below logs as SEVERE.
            if (!licenseVersion.equalsIgnoreCase("UEM") && !productType.equalsIgnoreCase("UEM") &&
                !licenseType.equalsIgnoreCase("T") && !licenseType.equalsIgnoreCase("F") &&
                !CustomerInfoUtil.getInstance().isMSP()) {
                // The resource-type and platform tests are ANDed and then negated, so a device is
                // selected unless it has RESOURCE_TYPE 121 and a PLATFORM_TYPE in {3, 1}.
                final Criteria resourceType = new Criteria(Column.getColumn("DeviceResource", "RESOURCE_TYPE"),
                                                           Integer.valueOf(121), 0);
                final Criteria platformType = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"),
                                                           new Integer[]{3, 1}, 8);
                final Criteria finalCriteria = resourceType.and(platformType).negate();
                final List<Map> manageDeviceDetailsList = ManagedDeviceHandler.getInstance().getManagedDeviceList(finalCriteria);
                String erIdsStr = "";
                // Devices without ENROLLMENT_REQUEST_ID are skipped. For ids 11 and 22 the loop
                // builds "11,22,", and the trailing comma is cut off, leaving "11,22". With no
                // usable ids, an empty string is passed on.
                for (final Map managedDeviceDetail : manageDeviceDetailsList) {
                    final Long erId = (Long) managedDeviceDetail.get("ENROLLMENT_REQUEST_ID");
                    if (erId == null) {
                        continue;
                    }
                    erIdsStr += erId + ",";
                }
                erIdsStr = (erIdsStr.endsWith(",") ? erIdsStr.substring(0, erIdsStr.lastIndexOf(",")) : erIdsStr);
                MDMUtil.getInstance().updateFreeEditionDetails(erIdsStr);
            }
            this.logger.log(Level.INFO, "Successfully moved already enrolled UEM devices to WaitingForLicense state");
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception in moving already enrolled UEM devices to WaitingForLicense state", ex);
        }
    }

    /**
     * Returns the LocationSettingsDataHandler singleton that backs the API-key and
     * location-tracking setting methods below.
     */
    public LocationSettingsDataHandler getLocationTrackingHandler() {
        return LocationSettingsDataHandler.getInstance();
    }

    @Override
    public HashMap getLocationErrorMap(final Long deviceID) {
        return MDMGeoLocationHandler.getInstance().getLocationErrorMap(deviceID);
    }

    /**
     * Builds a location map for the device, starting a new one when the handler returns null. The
     * customer's map API key is stored under "googleMapAPIKey" and the CustomerInfoUtil.isSAS flag
     * under "isCloud" before it is returned.
     */
    @Override
    public HashMap getRecentDeviceLocationDetails(final Long deviceID, final Long customerId) {
        HashMap geoLocMap = MDMGeoLocationHandler.getInstance().getRecentDeviceLocationDetails(deviceID);
        if (geoLocMap == null) {
            geoLocMap = new HashMap();
        }
        final String googleMapAPIKey = getLocationTrackingHandler().getGoogleMapAPIKey(customerId);
        geoLocMap.put("googleMapAPIKey", googleMapAPIKey);
        geoLocMap.put("isCloud", CustomerInfoUtil.isSAS);
        return geoLocMap;
    }

    /**
     * A new LocationErrorFactors is built from the device and customer for each call, and its
     * rendering properties are returned.
     */
    @Override
    public HashMap getDeviceGeoTrackingErrorRenderingProperties(final Long deviceId, final Long customerID) {
        final LocationErrorFactors geoErrorInfo = new LocationErrorFactors(deviceId, customerID);
        return geoErrorInfo.getDeviceGeoTrackingErrorRenderingProperties();
    }

    /**
     * A new LostModeDataHandler is created for each call, and it receives the device id and the
     * HTTP request.
     */
    @Override
    public void setLostModeRequestData(final Long deviceID, final HttpServletRequest request) {
        new LostModeDataHandler().setLostModeRequestData(deviceID, request);
    }

    @Override
    public Boolean hasLocationSupportCompatibleAgent(final Long deviceid) {
        return Boolean.TRUE;
    }

    @Override
    public String getSyMParameter(final String paramName) {
        return MDMUtil.getSyMParameter(paramName);
    }

    @Override
    public Boolean isAgentVersionNotNull(final Long deviceid) {
        return ManagedDeviceHandler.getInstance().isAgentVersionNotNull(deviceid);
    }

    @Override
    public Boolean isIOSNativeAgentEnable(final Long customerId) {
        return IosNativeAgentSettingsHandler.getInstance().isIOSNativeAgentEnable(customerId);
    }

    @Override
    public Boolean isOsVersionGreaterThanForResource(final Long deviceid, final Float osVersionToCompare) {
        return ManagedDeviceHandler.getInstance().isOsVersionGreaterThanForResource(deviceid, osVersionToCompare);
    }

    @Override
    public Boolean isIOSNativeAgentInstalled(final Long deviceid) {
        return IosNativeAppHandler.isIOSNativeAgentInstalled(deviceid);
    }

    /**
     * Any exception from the handler is logged and reported as false, so a lookup failure reads
     * the same as "not supervised or below 9.3".
     */
    @Override
    public Boolean isSupervisedAnd9_3Above(final Long deviceID) {
        try {
            return ManagedDeviceHandler.getInstance().isSupervisedAnd9_3Above(deviceID);
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while checking isSupervisedAnd9_3Above", e);
            return false;
        }
    }

    /**
     * Installed only when AppsUtil reports status 2 for the bundle id
     * com.manageengine.mdm.iosagent. A null status, any other status or an exception gives false.
     */
    @Override
    public Boolean isIOSNativeInstalled(final Long deviceid) {
        boolean isIOSNativeInstalled = false;
        try {
            final Integer appInstallStatus = AppsUtil.getInstance().getInstalledAppStatusFromIdentifier(deviceid,
                                                                                                         "com.manageengine.mdm.iosagent");
            if (appInstallStatus != null && appInstallStatus == 2) {
                isIOSNativeInstalled = true;
            }
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while isIOSNativeInstalled", e);
        }
        return isIOSNativeInstalled;
    }

    /**
     * A null managed status counts as managed (false). Status 2 also gives false, and every other
     * non-null status gives true.
     */
    @Override
    public Boolean isUnmanaged(final Long deviceid) {
        boolean isUnmanaged = Boolean.FALSE;
        final Integer managedStatus = ManagedDeviceHandler.getInstance().getManagedDeviceStatus(deviceid);
        if (managedStatus != null && managedStatus != 2) {
            isUnmanaged = Boolean.TRUE;
        }
        return isUnmanaged;
    }

    @Override
    public Boolean isSupervisedDevice(final Long deviceid) {
        return InventoryUtil.getInstance().isSupervisedDevice(deviceid);
    }

    public Boolean isDeviceInLostMode(final Long deviceid) {
        return new LostModeDataHandler().isDeviceInLostMode(deviceid);
    }

    @Override
    public Boolean isWindows81OrAboveDevice(final Long deviceid) {
        return ManagedDeviceHandler.getInstance().isWindows81OrAboveDevice(deviceid);
    }

    @Override
    public String getBatteryStatus(final Long deviceid) {
        return MdmInvDataProcessor.getBatteryStatus(deviceid);
    }

    /**
     * The Long id is unboxed to long, so a null id throws NullPointerException, which is not
     * caught. A SyMException from InventoryUtil is logged and an empty HashMap is returned.
     */
    public HashMap getDeviceInfo(final Long deviceid, final HashMap hashMap) {
        try {
            return InventoryUtil.getInstance().getDeviceInfo((long) deviceid, hashMap);
        } catch (final SyMException e) {
            this.logger.log(Level.SEVERE, "Exception while getInstalledAppStatusFromIdentifier", e);
            return new HashMap();
        }
    }

    /**
     * Converts the managed device id into its enrollment request id, then looks up the template
     * type for that request through the static handler method.
     */
    @Override
    public int getEnrollmentTemplateTypeForErid(final Long deviceid) {
        final EnrollmentTemplateHandler etHandler = new EnrollmentTemplateHandler();
        return EnrollmentTemplateHandler
                       .getEnrollmentTemplateTypeForErid(MDMEnrollmentUtil.getEnrollRequestIDFromManagedDeviceID(deviceid));
    }

    /**
     * Reads OS_VERSION from the device's MdDeviceInfo row and passes it to the version check. Any
     * exception, including one from reading the row, is printed and gives false.
     */
    @Override
    public Boolean isWin10Redstone4OrAboveOSVersion(final Long deviceid) {
        Row deviceRow = null;
        try {
            deviceRow = DBUtil.getRowFromDB("MdDeviceInfo", "RESOURCE_ID", deviceid);
            return ManagedDeviceHandler.getInstance().isWin10Redstone4OrAboveOSVersion((String) deviceRow.get("OS_VERSION"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getNotificationServiceType(final int platform, final Long customerID) {
        return MDMAgentSettingsHandler.getInstance().getNotificaitonServiceType(platform, customerID);
    }

    /**
     * Each call builds a new DeviceDetails from the unboxed id and returns its platform field.
     * getResourceActionsList relies on this to pick the platform's action utility.
     */
    @Override
    public int getPlatform(final Long deviceID) {
        final DeviceDetails device = new DeviceDetails(deviceID.longValue());
        return device.platform;
    }

    @Override
    public String getDeviceName(final Long deviceID) {
        final DeviceDetails device = new DeviceDetails(deviceID.longValue());
        return device.name;
    }

    @Override
    public int getAgentType(final Long deviceID) {
        final DeviceDetails device = new DeviceDetails(deviceID.longValue());
        return device.agentType;
    }

    @Override
    public Boolean isLocationTrackingEnabled(final Long customerId) {
        return getLocationTrackingHandler().isLocationTrackingEnabled(customerId);
    }

    @Override
    public Boolean isResourceIncluded(final Long customerId) {
        return getLocationTrackingHandler().isResourceIncluded(customerId);
    }

    @Override
    public int getLocationTrackingStatus(final Long customerId) {
        return getLocationTrackingHandler().getLocationTrackingStatus(customerId);
    }

    @Override
    public Boolean isLocationTrackingEnabledforDevice(final Long deviceid) {
        return getLocationTrackingHandler().isLocationTrackingEnabledforDevice(deviceid);
    }

    /**
     * Returns the PASSCODE_PRESENT value from MdSecurityInfo for the device, or "--" when there is
     * no row or the value is null or empty.
     */
    @Override
    public Object isPasscodePresent(final Long deviceID) {
        Object passcodePresent = "";
        try {
            final SelectQuery securityQuery = new SelectQueryImpl(Table.getTable("MdSecurityInfo"));
            securityQuery.addSelectColumn(Column.getColumn("MdSecurityInfo", "RESOURCE_ID"));
            securityQuery.addSelectColumn(Column.getColumn("MdSecurityInfo", "PASSCODE_PRESENT"));
            final Criteria resourceCriteria = new Criteria(Column.getColumn("MdSecurityInfo", "RESOURCE_ID"), deviceID,
                                                           0);
            securityQuery.setCriteria(resourceCriteria);
            final DataObject securityDO = SyMUtil.getPersistenceLite().get(securityQuery);
            if (securityDO != null && !securityDO.isEmpty()) {
                final Row securityInfo = securityDO.getFirstRow("MdSecurityInfo");
                passcodePresent = securityInfo.get("PASSCODE_PRESENT");
            }
            // With no row, the value stays "" and becomes "--". If an exception is thrown before
            // this line, the method returns "" instead, because the replacement is skipped.
            passcodePresent = ((passcodePresent != null && !passcodePresent.toString().equals("")) ? passcodePresent : "--");
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while isPasscodePresent", e);
        }
        return passcodePresent;
    }

    /**
     * Returns IS_ACTIVATION_LOCK_ENABLED from the device's MdDeviceInfo row, with the same rules
     * as isPasscodePresent: "--" for no row, null or empty, and "" if the query throws first.
     */
    @Override
    public Object isActivationLockEnabled(final Long deviceID) {
        Object isActivationLockEnabled = "";
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdDeviceInfo"));
            selectQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "IS_ACTIVATION_LOCK_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "EXTERNAL_CAPACITY"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), deviceID,
                                                 0));
            final DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row deviceInfo = dataObject.getFirstRow("MdDeviceInfo");
                isActivationLockEnabled = deviceInfo.get("IS_ACTIVATION_LOCK_ENABLED");
            }
            isActivationLockEnabled = ((isActivationLockEnabled != null && !isActivationLockEnabled.toString()
                                                                                                   .equalsIgnoreCase("")) ?
                                       isActivationLockEnabled : "--");
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while isPasscodePresent", e);
        }
        return isActivationLockEnabled;
    }

    /**
     * Returns EXTERNAL_CAPACITY from the device's MdDeviceInfo row, or -1.0 when there is no row
     * or the read fails.
     */
    @Override
    public float externalCapacity(final Long deviceID) {
        float externalTotalSize = -1.0f;
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdDeviceInfo"));
            selectQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "IS_ACTIVATION_LOCK_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "EXTERNAL_CAPACITY"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), deviceID,
                                                 0));
            final DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row deviceInfo = dataObject.getFirstRow("MdDeviceInfo");
                // A null EXTERNAL_CAPACITY makes the Float-to-float unboxing throw
                // NullPointerException. The catch logs it, and -1.0 is returned because the
                // variable was never assigned.
                externalTotalSize = (Float) deviceInfo.get("EXTERNAL_CAPACITY");
            }
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while getting external capacity", e);
        }
        return externalTotalSize;
    }

    /**
     * Asks the action utility for the device's platform which actions apply, then converts each
     * kept action into a map with actionName, displayName, an empty imageName and isEnabled, plus
     * remarks for disabled actions. requiredActionNames must be non-null.
     */
    @Override
    public List<Map<String, Object>> getResourceActionsList(final Long deviceID, final Long customerID, final List<String> requiredActionNames) {
        final int platForm = getPlatform(deviceID);
        final InventoryActionList actionList = InvActionUtilProvider.getInvActionUtil(platForm).getApplicableActions(deviceID, customerID);
        // The list is sized to the number of applicable actions, which is its upper bound after
        // filtering.
        final List<Map<String, Object>> moderManagementList = new ArrayList<>(actionList.actions.size());
        for (final InventoryAction action : actionList.actions) {
            // An empty list of required names means every action is returned
            if (!requiredActionNames.contains(action.name) && !requiredActionNames.isEmpty()) {
                continue;
            }
            final Map<String, Object> resourceMap = new HashMap<>(5);
            resourceMap.put("actionName", action.name);
            resourceMap.put("displayName", action.localizedName);
            resourceMap.put("imageName", "");
            resourceMap.put("isEnabled", action.isEnabled);
            // remarks is added only for disabled actions, so callers find the key only when
            // isEnabled is false.
            if (!action.isEnabled) {
                resourceMap.put("remarks", action.remarks);
            }
            moderManagementList.add(resourceMap);
        }
        return moderManagementList;
    }

    /**
     * Wraps the resource and user ids in an org.json JSONObject, not the json.simple type used
     * elsewhere in this class, and asks ExportRequestDetailsHandler whether a location export with
     * address is already running for that pair.
     */
    public Boolean isLocationExportWithAddressAlreadyInProgressForResourceUser(final Long resourceID, final Long userID) throws Exception {
        final org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            // If put throws JSONException, the error is logged and the partly filled object is
            // still passed on.
            jsonObject.put("RESOURCE_ID", resourceID).put("USER_ID", userID);
        } catch (JSONException e) {
            this.logger.log(Level.SEVERE,
                            "Exception while getting isLocationExportWithAddressAlreadyInProgressForResourceUser", e);
        }
        return ExportRequestDetailsHandler.isLocationExportWithAddressAlreadyInProgressForResourceUser(jsonObject);
    }

    /**
     * Returns one page of live deployed MAC entries whose MAC is not linked to a managed computer,
     * filtered by optional search text and machine type. The map holds the page under "devices",
     * its size under "devicesCount" and the full match count under "totalDevicesCount".
     * customerIDs, userID and loginID are not read.
     */
    @Override
    public Map getOSDDevices(final MultivaluedMap<String, String> filterParams, final Long[] customerIDs, final Long userID,
                             final Long loginID, int limit, int offset) throws Exception {
        final Map devicesInfo = new HashMap();
        final List devices = new ArrayList();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
        selectQuery.addJoin(new Join("DeployedMachines", "DeployedMACAddresses",
                                     new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 1));
        selectQuery.addJoin(new Join("DeployedMACAddresses", "ManagedComputerMacRel",
                                     new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 1));
        selectQuery.addJoin(new Join("ManagedComputerMacRel", "ManagedComputer", new String[]{"RESOURCE_ID"},
                                     new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                                     new String[]{"RESOURCE_ID"}, 1));

        // Matches rows where the ManagedComputerMacRel MAC is null or the ManagedComputer
        // RESOURCE_ID is null; that pair is then ANDed with the live-status test.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputerMacRel", "MAC_ADDRESS"), null,
                                         0);
        criteria = criteria.or(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null,
                                            0));
        criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                             OSDConstants.TARGET_DEPLOYED_STATUS, 0));
        // Blank or whitespace-only search text is ignored. Otherwise the MAC text is matched with
        // comparator 12 and the case flag set to false.
        final String search = filterParams.getFirst("searchFilterStr");
        if (search != null && !search.trim().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), search,
                                                 12, false));
        }
        // machineType is parsed with Integer.valueOf, so non-numeric text throws
        // NumberFormatException to the caller.
        final String machineType = filterParams.getFirst("machineType");
        if (machineType != null && !machineType.trim().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"),
                                                 Integer.valueOf(machineType), 0));
        }
        selectQuery.setCriteria(criteria);

        // The query is cloned before the select columns, sort and range are added, so the count
        // covers every matching row and not just the page.
        final SelectQuery countQuery = (SelectQuery) selectQuery.clone();
        countQuery.addSelectColumn(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS").count());
        final int devicesCount = DBUtil.getRecordCount(countQuery);
        if (devicesCount > 0) {
            selectQuery.addSelectColumn(Column.getColumn("DeployedMACAddresses", "*"));
            selectQuery.addSelectColumn(Column.getColumn("DeployedMachines", "*"));
            final String deviceSort = filterParams.getFirst("deviceOrder");
            // Sorting is by MAC text, ascending unless deviceOrder is exactly "desc".
            selectQuery.addSortColumn(new SortColumn(new Column("DeployedMACAddresses", "MAC_ADDRESS"), deviceSort == null || !deviceSort.equals("desc")));
            // When the requested page is larger than the whole result and starts past zero, the
            // range is reset to the start. For example, limit 50 and offset 10 with 20 matches
            // become limit 20 and offset 0, which gives Range(1, 20).
            if (limit > -1 && offset > 0 && limit > devicesCount) {
                limit = devicesCount;
                offset = 0;
            }
            // Range is one-based here, so offset 0 becomes start 1.
            selectQuery.setRange(new Range(offset + 1, limit));
            final DataObject osdMacDO = SyMUtil.getInstance().getPersistence().get(selectQuery);
            if (osdMacDO != null && !osdMacDO.isEmpty()) {
                // For each DeployedMACAddresses row, getRow fetches the matching DeployedMachines
                // row from the same DataObject so both tables can fill one device map.
                Iterator iterator = osdMacDO.getRows("DeployedMACAddresses");
                while (iterator.hasNext()) {
                    final Row osdRow = (Row) iterator.next();
                    final Row deployedMachinesRow = osdMacDO.getRow("DeployedMachines", osdRow);
                    final Map device = new HashMap();
                    device.put("deviceID", osdRow.get("MAC_ADDRESS_ID"));
                    device.put("deviceName", osdRow.get("MAC_ADDRESS"));
                    device.put("deviceMacAddress", osdRow.get("MAC_ADDRESS"));
                    device.put("liveStatus", deployedMachinesRow.get("LIVE_STATUS"));
                    device.put("machineType", deployedMachinesRow.get("MACHINE_TYPE"));
                    // isServer and isWorkstation come from comparing MACHINE_TYPE with the
                    // SERVER_OS_STATUS and DESKTOP_OS_STATUS constants; other values leave both
                    // false.
                    final Integer machineTypeInt = (Integer) deployedMachinesRow.get("MACHINE_TYPE");
                    device.put("isServer", machineTypeInt.equals(OSDConstants.SERVER_OS_STATUS));
                    device.put("isWorkstation", machineTypeInt.equals(OSDConstants.DESKTOP_OS_STATUS));
                    devices.add(device);
                }
            }
        }
        // devicesCount is the size of this page and totalDevicesCount is the pre-paging count.
        // With no matches the page stays empty and both are 0.
        devicesInfo.put("devicesCount", devices.size());
        devicesInfo.put("totalDevicesCount", devicesCount);
        devicesInfo.put("devices", devices);
        return devicesInfo;
    }

    /**
     * Splits the given MAC addresses into those that match a live deployed entry not linked to a
     * managed computer ("succeededEntries", as device maps) and the rest ("notFoundData", the
     * caller's own list after removals).
     */
    @Override
    public Map validateMacAddress(final List<String> macAddress, final Integer machineType) throws Exception {
        final Map osdDevices = new HashMap();
        final List devices = new ArrayList();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
        selectQuery.addSelectColumn(Column.getColumn("DeployedMachines", "*"));
        selectQuery.addJoin(new Join("DeployedMachines", "DeployedMACAddresses",
                                     new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("DeployedMACAddresses", "*"));
        selectQuery.addJoin(new Join("DeployedMACAddresses", "ManagedComputerMacRel",
                                     new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 1));
        selectQuery.addJoin(new Join("ManagedComputerMacRel", "ManagedComputer", new String[]{"RESOURCE_ID"},
                                     new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                                     new String[]{"RESOURCE_ID"}, 1));
        // Uses the same unlinked-MAC and live-status filters as getOSDDevices, with an optional
        // exact MACHINE_TYPE filter and no search or paging.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputerMacRel", "MAC_ADDRESS"), null,
                                         0);
        criteria = criteria.or(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null,
                                            0));
        if (machineType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), machineType,
                                                 0));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                             OSDConstants.TARGET_DEPLOYED_STATUS, 0));
        selectQuery.setCriteria(criteria);
        // Every qualifying row is loaded regardless of the input list, and the input is matched in
        // memory against each row.
        final DataObject osdMacDO = SyMUtil.getInstance().getPersistence().get(selectQuery);
        if (osdMacDO != null && !osdMacDO.isEmpty()) {
            Iterator iterator = osdMacDO.getRows("DeployedMACAddresses");
            while (iterator.hasNext()) {
                final Row osdRow = (Row) iterator.next();
                final Row deployedMachinesRow = osdMacDO.getRow("DeployedMachines", osdRow);
                final Map device = new HashMap();
                final String deviceMacAddress = (String) osdRow.get("MAC_ADDRESS");
                // A device map is produced only when the stored MAC text appears exactly in the
                // input list.
                if (macAddress.contains(deviceMacAddress)) {
                    device.put("deviceID", osdRow.get("MAC_ADDRESS_ID"));
                    device.put("deviceName", osdRow.get("MAC_ADDRESS"));
                    device.put("deviceMacAddress", osdRow.get("MAC_ADDRESS"));
                    device.put("liveStatus", deployedMachinesRow.get("LIVE_STATUS"));
                    device.put("machineType", deployedMachinesRow.get("MACHINE_TYPE"));
                    final Integer machineTypeInt = (Integer) deployedMachinesRow.get("MACHINE_TYPE");
                    device.put("isServer", machineTypeInt.equals(OSDConstants.SERVER_OS_STATUS));
                    device.put("isWorkstation", machineTypeInt.equals(OSDConstants.DESKTOP_OS_STATUS));
                    devices.add(device);
                }
                final String mac = (String) osdRow.get("MAC_ADDRESS");
                // The match above compares the stored MAC exactly, and removal drops both the
                // stored MAC and its lowercased text. An input entry therefore leaves notFoundData
                // when it equals either. The caller's list is changed in place and returned, so it
                // must be mutable.
                macAddress.remove(mac);
                // List.remove drops one occurrence per call, so an address given twice in the
                // input leaves one copy in notFoundData.
                macAddress.remove(mac.toLowerCase());
            }
        }
        // With no qualifying rows, succeededEntries is empty and notFoundData is the input list
        // unchanged.
        osdDevices.put("succeededEntries", devices);
        osdDevices.put("notFoundData", macAddress);
        return osdDevices;
    }

    /**
     * Returns the DeployedMACAddresses MAC_ADDRESS_ID values for the given resources, keeping only
     * MACs whose DeployedMachines LIVE_STATUS equals TARGET_DEPLOYED_STATUS and, when machineType
     * is non-null, whose MACHINE_TYPE equals it.
     */
    @Override
    public List<String> getOSDDeviceIds(final Long[] somResourceIds, final Integer machineType) throws Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputerMacRel"));
        selectQuery.addJoin(new Join("ManagedComputerMacRel", "DeployedMACAddresses",
                                     new String[]{"MAC_ADDRESS"}, new String[]{"MAC_ADDRESS"}, 2));
        selectQuery.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[]{"MAC_ADDRESS_ID"},
                                     new String[]{"MAC_ADDRESS_ID"}, 2));
        // The whole resource id array is given to one criterion with comparator 8, instead of one
        // criterion for each id.
        final Criteria resourceIDCriteria = new Criteria(Column.getColumn("ManagedComputerMacRel", "RESOURCE_ID"),
                                                         somResourceIds, 8);
        Criteria liveStatusCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                                                   OSDConstants.TARGET_DEPLOYED_STATUS, 0);
        if (machineType != null) {
            liveStatusCriteria = liveStatusCriteria.and(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"),
                                                                     machineType, 0));
        }
        selectQuery.setCriteria(resourceIDCriteria.and(liveStatusCriteria));
        selectQuery.addSelectColumn(new Column("ManagedComputerMacRel", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ManagedComputerMacRel", "MAC_ADDRESS"));
        selectQuery.addSelectColumn(new Column("DeployedMACAddresses", "MAC_ADDRESS"));
        selectQuery.addSelectColumn(new Column("DeployedMachines", "LIVE_STATUS"));
        selectQuery.addSelectColumn(new Column("DeployedMACAddresses", "MAC_ADDRESS_ID"));
        // The ids are read from the DeployedMACAddresses rows of the result DataObject, so a
        // resource with several qualifying MACs contributes several ids.
        final List<String> osdDeviceIds = DBUtil.getColumnValuesAsList(DataAccess.get(selectQuery).getRows("DeployedMACAddresses"),
                                                                       "MAC_ADDRESS_ID");
        return osdDeviceIds;
    }

    public Boolean isMacAddressManagedAlready(final int productType, final String macAddress) throws Exception {
        return false;
    }

    /**
     * Counts resources with MANAGED_STATUS 2, the given PLATFORM_TYPE and RESOURCE_TYPE 121, and
     * limits them to the customer when customerID is non-null. Exceptions go to the caller.
     */
    @Override
    public int getMDMOnlyAgentCount(final Long customerID, final Integer platform) throws Exception {
        int count = 0;
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            selectQuery.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"},
                                         new String[]{"RESOURCE_ID"}, 2));
            final Criteria enrollDeviceCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"),
                                                               Integer.valueOf(2), 0);
            final Criteria platformCri = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platform,
                                                      0);
            Criteria criteria = enrollDeviceCriteria.and(platformCri);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(121),
                                                 0));
            // A null customerID adds no customer filter, so the count spans all customers.
            if (customerID != null) {
                criteria = criteria.and(SoMOnboardUtil.getInstance().getCustomerIDCriteria(customerID));
            }
            selectQuery.setCriteria(criteria);
            final Column countColumn = Column.getColumn("Resource", "RESOURCE_ID").count();
            // The alias lets the value be read back by name as TOTAL_COUNT from the
            // DMDataSetWrapper.
            countColumn.setColumnAlias("TOTAL_COUNT");
            selectQuery.addSelectColumn(countColumn);
            final DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            // A null wrapper or no result row leaves the count at 0.
            if (dmDataSetWrapper != null && dmDataSetWrapper.next()) {
                count = (Integer) dmDataSetWrapper.getValue("TOTAL_COUNT");
            }
        } catch (Exception e) {
            throw e;
        }
        return count;
    }
}
