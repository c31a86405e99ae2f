package com.adventnet.sym.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's WMI access to its own Windows machine and to other Windows machines. Those calls go
 * to the Windows native library; this is the plain stand-in for a server that is not a Windows
 * host, as WinAccessProvider is: what is local (the operating system, the memory) is answered from
 * this machine, and what queries or commands other machines answers that it could not be done.
 */
public class WmiAccessProvider {

    private static final Logger LOGGER = Logger.getLogger("NativeLogger");
    private static WmiAccessProvider wmiAccessProvider = null;

    public static synchronized WmiAccessProvider getInstance() {
        if (wmiAccessProvider == null) {
            wmiAccessProvider = new WmiAccessProvider();
        }
        return wmiAccessProvider;
    }

    /** The name of this host's operating system. */
    public String getOSName() {
        return System.getProperty("os.name");
    }

    /** This host's physical memory in bytes, or null when it cannot be read. */
    public static String getRAMDetails() {
        java.lang.management.OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            return String.valueOf(((com.sun.management.OperatingSystemMXBean) osBean).getTotalMemorySize());
        }
        return null;
    }

    /** The details of another machine cannot be queried from this host: nothing is found. */
    public Hashtable discoverWorkStation(String resourceName, String domainName, String userName, String password) {
        LOGGER.log(Level.INFO, "Cannot query the machine {0} from this host", resourceName);
        return new Hashtable();
    }

    /** Starting a process on another machine cannot be done from this host. */
    public boolean createRemoteProcess(boolean isADDomain, String resourceName, String domainName, String userName, String password, String command, String workingDir) throws SyMException {
        LOGGER.log(Level.INFO, "Cannot start a process on {0} from this host", resourceName);
        return false;
    }
}
