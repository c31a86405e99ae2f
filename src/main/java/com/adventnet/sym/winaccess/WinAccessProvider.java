package com.adventnet.sym.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The server's access to the Windows machine it runs on and to other Windows machines (shares,
 * firewall, event logs, installer packages, remote processes). Those calls go to the Windows
 * native library; this is the plain stand-in for a server that is not a Windows host: what is
 * local (folders used as shares, folder details, the host name) is answered from this machine,
 * and what commands other machines or the Windows installer answers that it could not be done.
 */
public class WinAccessProvider {

    private static final Logger LOGGER = Logger.getLogger("NativeLogger");
    private static WinAccessProvider winAccessProvider = null;

    /** Return codes of checkShareAccessibility. */
    public static final int SHARE_NO_ACCESS = 0;
    public static final int SHARE_ACCESSIBLE = 1;
    public static final int SHARE_NOT_FOUND = 2;
    /** Error code of a share operation that this host cannot do. */
    public static final int NOT_SUPPORTED = 50;
    /** getServerCloudType: not a cloud machine. */
    public static final int ON_PREMISE = 0;

    public static synchronized WinAccessProvider getInstance() {
        if (winAccessProvider == null) {
            winAccessProvider = new WinAccessProvider();
        }
        return winAccessProvider;
    }

    /** No Windows firewall guards this host, so no port is blocked by it. */
    public boolean isFirewallEnabledInDCServer(int port) {
        return false;
    }

    /** The server's own name, upper case and without its DNS domain, as a NetBIOS name is. */
    public String getCurrentNetBIOSName() {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            int dot = hostName.indexOf('.');
            return (dot > 0 ? hostName.substring(0, dot) : hostName).toUpperCase(Locale.ROOT);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Cannot read the host name", ex);
            return null;
        }
    }

    public String getServerLocale() throws SyMException {
        return Locale.getDefault().toString();
    }

    public int getServerCloudType() throws SyMException {
        return ON_PREMISE;
    }

    /** A share on this host is the folder itself. */
    public String nativeGetExactPathForSharePath(String sharePath) {
        return sharePath;
    }

    /** The folder serves as the share: it is created when missing; 0 when it is there. */
    public int nativeCreateNetworkShare(String serverName, String domainName, String shareName, String localPath, boolean isLocked, String userName, String password) throws SyMException {
        File folder = new File(localPath);
        if (folder.isDirectory() || folder.mkdirs()) {
            return 0;
        }
        LOGGER.log(Level.WARNING, "Cannot create the folder {0} for share {1}", new Object[]{localPath, shareName});
        return NOT_SUPPORTED;
    }

    /** Nothing is shared on this host, so there is nothing to remove; the folder stays. */
    public int nativeDeleteNetworkShare(String serverName, String domainName, String shareName, String localPath, boolean isLocked, String userName, String password) {
        return 0;
    }

    /** 1 when the folder can be read and written, 0 when it cannot, 2 when it does not exist. */
    public int checkShareAccessibility(String userName, String password, String path, boolean isLocked, boolean checkWrite) throws Exception {
        File folder = new File(path);
        if (!folder.exists()) {
            return SHARE_NOT_FOUND;
        }
        return folder.canRead() && folder.canWrite() ? SHARE_ACCESSIBLE : SHARE_NO_ACCESS;
    }

    /** Size in bytes (Foldersize), SubFolderCount and TotalFilesCount of the folder; empty when it cannot be read. */
    public Hashtable nativeGetFolderDetails(String serverName, String userName, String password, String path) {
        Hashtable<String, String> details = new Hashtable<>();
        Path root = Paths.get(path);
        if (!Files.isDirectory(root)) {
            return details;
        }
        long[] counts = new long[3];
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(p -> !p.equals(root)).forEach(p -> {
                if (Files.isDirectory(p)) {
                    counts[1]++;
                } else {
                    counts[2]++;
                    counts[0] += p.toFile().length();
                }
            });
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Cannot read the folder " + path, ex);
            return details;
        }
        details.put("Foldersize", String.valueOf(counts[0]));
        details.put("SubFolderCount", String.valueOf(counts[1]));
        details.put("TotalFilesCount", String.valueOf(counts[2]));
        return details;
    }

    /** No Windows print spooler on this host: no shared printers (a failing native call throws NativeException). */
    public List getSharedPrinters() throws com.adventnet.sym.server.NativeException {
        return new ArrayList();
    }

    /** Browsing the Windows network (domains, computers, shares) needs a Windows host: nothing is found. */
    public static List addNEChildren(String userName, String password, String name, String path, int type) throws SyMException {
        LOGGER.log(Level.INFO, "Network browsing of {0} is not available on this host", path);
        return new ArrayList();
    }

    public static List addNEChildren(String domainName, String name, String path, int type) throws SyMException {
        return addNEChildren(null, null, name, path, type);
    }

    /** Installer transforms are written by the Windows installer service: not done on this host. */
    public boolean ModifyMSIProperty(Properties properties, String msiPath, String tempMsiPath, String mstPath) {
        LOGGER.log(Level.WARNING, "Cannot modify the installer {0} on this host", msiPath);
        return false;
    }

    /** Windows event logs exist only on Windows machines: nothing is exported. */
    public void logComputerEvents(String serverName, String logName, String destinationPath) throws SyMException {
        throw new SyMException(1001, "Event log " + logName + " of " + serverName + " is not readable from this host", null);
    }

    /** Copies the agent logs when the share location is reachable from this host as a folder. */
    public void copyAgentLogDirectory(String computerName, String domainName, String shareLocation, String destinationPath) throws SyMException {
        Path source = Paths.get(shareLocation);
        if (!Files.isDirectory(source)) {
            throw new SyMException(1001, "Agent logs of " + computerName + " are not reachable from this host", null);
        }
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = Paths.get(destinationPath).resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            throw new SyMException(1001, ex.getMessage(), ex);
        }
    }

    /** Opening a connection to another Windows machine's admin share cannot be done from this host. */
    public boolean nativeOpenNetworkConnection(String resourceName, String userName, String password, String domainName) {
        LOGGER.log(Level.INFO, "Cannot open a network connection to {0} from this host", resourceName);
        return false;
    }

    /** Starting a process on another machine cannot be done from this host. */
    public boolean nativeRemComCreateProcess(String command) throws SyMException {
        LOGGER.log(Level.INFO, "Cannot start a remote process from this host");
        return false;
    }
}
