/*
 * Serves the JVM's platform MBeans over a JMX RMI connector whenever RadarFileUtils reports the
 * feature enabled, and shuts it down otherwise. handleStartup reads the setting and then, under a
 * lock on the class, calls start or stop to match it. Every instance shares the static connector
 * and registry fields. start makes a fresh password, stores it, and opens a registry and connector
 * on the configured host and port that accept only the configured user. stop ends the connector
 * and unexports the registry so that a later start can open a new one.
 */
package com.me.devicemanagement.onpremise.radar;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.radar.utilities.RadarFileUtils;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * Radar: the server's monitoring through JMX. While the feature is enabled (conf/JMX/general.properties)
 * the server's MBeans are served on jmx.host:jmx.port to the user jmx.username, with a password made
 * at each start and kept in conf/JMX/jmxkey.properties; when it is turned off the connector stops.
 */
public class Radar {

    private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();
    /**
     * A null value means Radar is off, and handleStartup tests it to choose between start and
     * stop.
     */
    private static JMXConnectorServer connectorServer = null;
    /**
     * Set by start only when null, and cleared only by stop.
     */
    private static Registry registry = null;

    public static Radar newInstance() {
        return new Radar();
    }

    /** Starts or stops the connector as the setting says; true when it runs afterwards. */
    public boolean handleStartup() {
        boolean enabled;
        try {
            // An unreadable setting counts as disabled, so a running connector gets stopped.
            enabled = RadarFileUtils.isFeatureEnabled();
        } catch (RuntimeException e) {
            SCALABILITY_LOGGER.log(Level.WARNING, "Radar settings are not readable; Radar stays off", e);
            enabled = false;
        }
        // The lock is on the class because the state is static, while newInstance returns a new
        // object on each call.
        synchronized (Radar.class) {
            try {
                if (enabled && connectorServer == null) {
                    start();
                } else if (!enabled && connectorServer != null) {
                    stop();
                }
            } catch (Exception e) {
                SCALABILITY_LOGGER.log(Level.SEVERE, "Unable to change the Radar state", e);
            }
            // This reflects the actual state even when start or stop threw; a start that fails
            // before its assignment returns false.
            return connectorServer != null && connectorServer.isActive();
        }
    }

    private void start() throws Exception {
        // 24 bytes encode to exactly 32 Base64 characters with no padding, since 24 is divisible
        // by 3.
        byte[] secret = new byte[24];
        new SecureRandom().nextBytes(secret);
        String password = Base64.getEncoder().encodeToString(secret);
        // The password changes on each start, so clients must read the newly stored value.
        RadarFileUtils.storePassword(password);
        String host = RadarFileUtils.getHost();
        int port = RadarFileUtils.getPort();
        String userName = RadarFileUtils.getUserName();
        InetAddress address = InetAddress.getByName(host);
        RMIServerSocketFactory socketFactory = new BoundServerSocketFactory(address);
        if (registry == null) {
            registry = LocateRegistry.createRegistry(port, null, socketFactory);
        }
        Map<String, Object> env = new HashMap<String, Object>();
        // Accepts only a String[] of {user, password} that matches exactly; a SecurityException
        // rejects every other login.
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (credentials instanceof String[] && ((String[]) credentials).length == 2
                    && userName.equals(((String[]) credentials)[0]) && password.equals(((String[]) credentials)[1])) {
                Subject subject = new Subject();
                subject.getPrincipals().add(new JMXPrincipal(userName));
                return subject;
            }
            throw new SecurityException("Invalid Radar credentials");
        });
        // Uses the same factory as the registry so the connector also listens only on the
        // configured address; the factory's equals lets RMI treat both as one.
        env.put("jmx.remote.rmi.server.socket.factory", socketFactory);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + host + ":" + port + "/jndi/rmi://" + host + ":" + port + "/jmxrmi");
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer());
        server.start();
        // Assigned only after server.start succeeds, so a failed start leaves Radar off.
        connectorServer = server;
        SCALABILITY_LOGGER.log(Level.INFO, "Radar started at {0}", url);
    }

    private void stop() throws Exception {
        connectorServer.stop();
        connectorServer = null;
        if (registry != null) {
            // With force true the registry is unexported even while calls are in progress, which
            // frees the port.
            UnicastRemoteObject.unexportObject(registry, true);
            registry = null;
        }
        SCALABILITY_LOGGER.log(Level.INFO, "Radar stopped");
    }

    /** Listens on the configured address only. */
    private static final class BoundServerSocketFactory implements RMIServerSocketFactory {
        private final InetAddress address;

        private BoundServerSocketFactory(InetAddress address) {
            this.address = address;
        }

        @Override
        public ServerSocket createServerSocket(int port) throws java.io.IOException {
            // Binds to the given address alone, with a backlog of 50 pending connections.
            return new ServerSocket(port, 50, address);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BoundServerSocketFactory && ((BoundServerSocketFactory) other).address.equals(address);
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }
    }
}
