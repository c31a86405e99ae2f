package com.me.ems.onpremise.server.util;

import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks for the failover setup (two servers sharing one database): whether it is configured, the
 * addresses of this server, where the database and the shared folders are, and whether the other
 * server answers.
 */
public class FailoverServerUtil {

    private static final Logger LOGGER = Logger.getLogger("FOSLogger");

    /** Milliseconds to wait for the other server to answer. */
    private static final int REACHABLE_TIMEOUT = 5000;

    public static boolean isFosConfigured() {
        return FOS.isEnabled();
    }

    /** Whether the folder is a network share (\\host\share or //host/share), which both servers reach. */
    public static boolean isRemote(String path) {
        return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
    }

    /** The IPv4 addresses of this server's active network interfaces other than loopback. */
    public static List<String> getStaticIPs() {
        List<String> ipList = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                        ipList.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to list the server's addresses", ex);
        }
        return ipList;
    }

    public static boolean hasRemoteDB() {
        return DBUtil.isRemoteDB();
    }

    /** Whether the database runs on this server or in the subnet of one of its interfaces. */
    public static boolean isDBInSameNetwork() {
        if (!DBUtil.isRemoteDB()) {
            return true;
        }
        try {
            String url = DBUtil.getDBServerProperties().getProperty("url");
            String host = java.net.URI.create(url.substring("jdbc:".length())).getHost();
            byte[] dbAddress = InetAddress.getByName(host).getAddress();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    byte[] address = interfaceAddress.getAddress().getAddress();
                    if (address.length == dbAddress.length && inSameSubnet(address, dbAddress, interfaceAddress.getNetworkPrefixLength())) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to compare the database's network with the server's", ex);
        }
        return false;
    }

    private static boolean inSameSubnet(byte[] first, byte[] second, int prefixLength) {
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((first[bit / 8] & mask) != (second[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the other server of the failover setup answers; false when none is configured. */
    public static boolean isOtherServerInFosReachable() {
        if (!FOS.isEnabled()) {
            return false;
        }
        String otherNode = new FOS().getOtherNode();
        if (otherNode == null || otherNode.trim().isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(otherNode.trim()).isReachable(REACHABLE_TIMEOUT);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to reach the other failover server " + otherNode, ex);
            return false;
        }
    }

    /** Logs, for the daily check, when the failover is configured and the other server does not answer. */
    public static void checkFailOverServerUp() {
        if (isFosConfigured() && !isOtherServerInFosReachable()) {
            LOGGER.log(Level.WARNING, "The other failover server {0} does not answer", new FOS().getOtherNode());
        }
    }
}
