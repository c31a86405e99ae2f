package com.me.devicemanagement.onpremise.server.settings.nat;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The address and ports the server is reached on from outside through NAT (one row of DCServerNATInfo), and
 * the parts told when they change (the NATListener classes named in conf/nat-listeners.conf, one a line).
 */
public class NATHandler {
    private static final Logger LOGGER = Logger.getLogger("ServerSettingsLogger");
    private static final String TABLE = "DCServerNATInfo";
    private static final String[] PORT_KEYS = {"NAT_HTTPS_PORT", "NAT_NS_PORT", "NAT_RDS_HTTPS_PORT", "NAT_CHAT_PORT"};
    private static final Pattern IPV4 = Pattern.compile("^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$");
    private static NATHandler natHandler = null;
    private List<NATListener> listeners = null;

    public static synchronized NATHandler getInstance() {
        if (natHandler == null) {
            natHandler = new NATHandler();
        }
        return natHandler;
    }

    private static DataObject getNATDO() throws Exception {
        return SyMUtil.getPersistence().get(TABLE, (Criteria) null);
    }

    /**
     * The saved NAT settings (NAT_ADDRESS, NAT_TYPE and the ports, as saved); empty when none are saved.
     */
    public static Properties getNATConfigurationProperties() {
        Properties props = new Properties();
        try {
            DataObject dobj = getNATDO();
            if (dobj != null && !dobj.isEmpty()) {
                Row row = dobj.getFirstRow(TABLE);
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value != null && !"NAT_ID".equals(column)) {
                        props.put(column, value);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the NAT settings", ex);
        }
        return props;
    }

    /**
     * Sets one of the saved NAT ports, when NAT settings are saved.
     */
    public static void updateNATSettingsPort(String portKey, int port) throws Exception {
        DataObject dobj = getNATDO();
        if (dobj == null || dobj.isEmpty()) {
            return;
        }
        Row row = dobj.getFirstRow(TABLE);
        row.set(portKey, port);
        dobj.updateRow(row);
        SyMUtil.getPersistence().update(dobj);
    }

    public static void updateNATSettingsHttpsPort(Integer httpsPort) throws Exception {
        updateNATSettingsPort("NAT_HTTPS_PORT", httpsPort);
    }

    private synchronized List<NATListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<>();
            File conf = new File(SyMUtil.getInstallationDir(), "conf" + File.separator + "nat-listeners.conf");
            if (conf.isFile()) {
                try {
                    for (String line : Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8)) {
                        String className = line.trim();
                        if (className.isEmpty() || className.startsWith("#")) {
                            continue;
                        }
                        try {
                            listeners.add((NATListener) Class.forName(className).getDeclaredConstructor().newInstance());
                        } catch (Throwable ex) {
                            LOGGER.log(Level.WARNING, "Unable to make the NAT listener " + className, ex);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Unable to read " + conf, ex);
                }
            }
        }
        return listeners;
    }

    /**
     * The NAT form's values: the saved NAT settings, the server's own address and https port, and what each
     * listener adds.
     */
    public HashMap setNATvaluesInForm(HashMap dynaForm) {
        Properties natProps = getNATConfigurationProperties();
        dynaForm.putAll(natProps);
        dynaForm.put("SERVER_ADDRESS", com.me.devicemanagement.onpremise.server.util.SyMUtil.getServerFQDNName());
        dynaForm.put("HTTPS_PORT", com.me.devicemanagement.onpremise.server.util.SyMUtil.getSSLPort());
        if (!natProps.containsKey("NAT_HTTPS_PORT")) {
            dynaForm.put("NAT_HTTPS_PORT", dynaForm.get("HTTPS_PORT"));
        }
        for (NATListener listener : getListeners()) {
            dynaForm = listener.setValuesInNATForm(dynaForm);
        }
        return dynaForm;
    }

    /**
     * "update_safe" when every listener agrees to the address, else the first listener's reason.
     */
    public String checkIsNATUpdateSafe(NATObject natObject) {
        for (NATListener listener : getListeners()) {
            String status = listener.isNATUpdateSafe(natObject);
            if (status != null && !"update_safe".equals(status)) {
                return status;
            }
        }
        return "update_safe";
    }

    /**
     * Saves the NAT settings (NAT_ADDRESS, NAT_TYPE and the ports) and answers what changed: the agents'
     * installers are to be made again when the address or the https port changed.
     */
    public NATObject saveNATsettings(HashMap natDetails) throws Exception {
        NATObject natObject = new NATObject();
        natObject.givenNATAddress = (String) natDetails.get("NAT_ADDRESS");
        natObject.natPorts = new HashMap();
        DataObject dobj = getNATDO();
        boolean isNew = dobj == null || dobj.isEmpty();
        Row row = isNew ? new Row(TABLE) : dobj.getFirstRow(TABLE);
        Object oldAddress = isNew ? null : row.get("NAT_ADDRESS");
        Object oldHttpsPort = isNew ? null : row.get("NAT_HTTPS_PORT");
        row.set("NAT_ADDRESS", natObject.givenNATAddress);
        row.set("NAT_TYPE", natDetails.get("NAT_TYPE"));
        for (String key : PORT_KEYS) {
            Object port = natDetails.get(key);
            row.set(key, port == null ? null : Integer.valueOf(port.toString()));
            natObject.natPorts.put(key, port);
        }
        if (isNew) {
            DataObject added = DataAccess.constructDataObject();
            added.addRow(row);
            SyMUtil.getPersistence().add(added);
        } else {
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
        boolean addressChanged = natObject.givenNATAddress == null ? oldAddress != null : !natObject.givenNATAddress.equalsIgnoreCase(String.valueOf(oldAddress));
        Object newHttpsPort = natObject.natPorts.get("NAT_HTTPS_PORT");
        boolean httpsPortChanged = newHttpsPort == null ? oldHttpsPort != null : !String.valueOf(newHttpsPort).equals(String.valueOf(oldHttpsPort));
        natObject.isRegenerateRequired = addressChanged || httpsPortChanged;
        natObject.isSecondaryMismatch = addressChanged;
        natObject.statusOnSavingNATdetails = "success";
        LOGGER.log(Level.INFO, "NAT settings saved: {0}", natDetails);
        return natObject;
    }

    /**
     * Tells each listener the NAT settings changed; one listener's failure does not keep the others from it.
     */
    public void invokeNATChangedListeners(NATObject natObject) {
        for (NATListener listener : getListeners()) {
            try {
                listener.natModified(natObject);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "NAT listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }

    /** Whether the saved NAT address is reached from the internet (NAT_TYPE public). */
    public boolean isPublicNat() {
        return "public".equalsIgnoreCase(getNATConfigurationProperties().getProperty("NAT_TYPE"));
    }

    /** Whether the text is an IPv4 address. */
    public boolean isIP(String address) {
        return address != null && IPV4.matcher(address.trim()).matches();
    }

    /** Whether the IPv4 address is one the internet routes: not private, loopback, link-local or multicast. */
    public boolean isValidPublicIP(String address) {
        if (!isIP(address)) {
            return false;
        }
        try {
            InetAddress inet = InetAddress.getByName(address.trim());
            return !(inet.isSiteLocalAddress() || inet.isLoopbackAddress() || inet.isLinkLocalAddress()
                    || inet.isAnyLocalAddress() || inet.isMulticastAddress());
        } catch (Exception ex) {
            return false;
        }
    }
}
