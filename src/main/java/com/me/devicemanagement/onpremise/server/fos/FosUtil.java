package com.me.devicemanagement.onpremise.server.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Failover helpers of the two server nodes: which node this is and which its peer (conf/fos.conf,
 * "ipaddr" and "peerIP"), their serving status (FOSNodeDetails), the take-over count of each node
 * (FosParams) and whether both nodes share one subnet.
 */
public class FosUtil {

    private static final Logger LOGGER = Logger.getLogger("FailoverMonitorLogger");

    private static String fosConfPath() {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos.conf";
    }

    /**
     * "currentIP" (this node, fos.conf's ipaddr) and "peerIP", each only where fos.conf sets it; empty
     * when fos.conf can't be read.
     */
    public static Properties getCurrentAndPeerIP() {
        Properties ips = new Properties();
        Properties fosConf = new Properties();
        try (InputStream in = new FileInputStream(fosConfPath())) {
            fosConf.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read " + fosConfPath(), e);
            return ips;
        }
        if (fosConf.getProperty("ipaddr") != null) {
            ips.setProperty("currentIP", fosConf.getProperty("ipaddr").trim());
        }
        if (fosConf.getProperty("peerIP") != null) {
            ips.setProperty("peerIP", fosConf.getProperty("peerIP").trim());
        }
        return ips;
    }

    /** Sets the STATUS of that node in FOSNodeDetails (e.g. "serving", "down"). */
    public static void updateFOSStatus(String ip, String status) {
        try {
            DBUtil.updateStatus(ip, status);
            LOGGER.log(Level.INFO, "updating status for ip :[ {0} ] status:[ {1} ]", new Object[]{ip, status});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to update the status of " + ip, e);
        }
    }

    /** Adds one to this node's TAKEOVER_COUNT in FosParams. */
    public static void incrementTakeOverCount() {
        String currentIP = getCurrentAndPeerIP().getProperty("currentIP");
        if (currentIP == null) {
            LOGGER.log(Level.WARNING, "Take over not counted: fos.conf names no ipaddr");
            return;
        }
        try {
            Criteria criteria = new Criteria(new Column("FosParams", "IP"), currentIP, QueryConstants.EQUAL);
            DataObject dobj = DataAccess.get("FosParams", criteria);
            if (dobj == null || dobj.isEmpty()) {
                Row row = new Row("FosParams");
                row.set("IP", currentIP);
                row.set("TAKEOVER_COUNT", 1L);
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                DataAccess.add(added);
            } else {
                Row row = dobj.getFirstRow("FosParams");
                Object count = row.get("TAKEOVER_COUNT");
                row.set("TAKEOVER_COUNT", (count == null ? 0L : Long.parseLong(count.toString())) + 1L);
                dobj.updateRow(row);
                DataAccess.update(dobj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to count the take over of " + currentIP, e);
        }
    }

    /**
     * The subnet mask, in dotted form, of the local interface that holds this address, e.g.
     * "255.255.255.0"; null where no local interface holds it.
     */
    public static String getMask(InetAddress address) throws Exception {
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
        if (networkInterface == null) {
            return null;
        }
        for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
            if (address.equals(interfaceAddress.getAddress())) {
                int prefix = interfaceAddress.getNetworkPrefixLength();
                byte[] mask = new byte[address.getAddress().length];
                for (int i = 0; i < mask.length; i++) {
                    int bits = Math.max(0, Math.min(8, prefix - i * 8));
                    mask[i] = (byte) (0xFF << (8 - bits));
                }
                return InetAddress.getByAddress(mask).getHostAddress();
            }
        }
        return null;
    }

    /** The mask of the interface that holds the address with that name. */
    public static String getMask(String address) throws Exception {
        return getMask(InetAddress.getByName(address));
    }

    /** True when both addresses are of one family and agree in every bit the mask keeps. */
    public static boolean sameNetwork(InetAddress first, InetAddress second, String mask) throws Exception {
        byte[] a = first.getAddress();
        byte[] b = second.getAddress();
        byte[] m = InetAddress.getByName(mask).getAddress();
        if (a.length != b.length || a.length != m.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if ((a[i] & m[i]) != (b[i] & m[i])) {
                return false;
            }
        }
        return true;
    }

    /** False only where the failover settings found the two nodes in different subnets. */
    public static boolean isFOSInSameNetwork() {
        return !"true".equalsIgnoreCase(SyMUtil.getServerParameter("isFOSInDifferentNetwork"));
    }
}
