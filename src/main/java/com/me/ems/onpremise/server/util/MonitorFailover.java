package com.me.ems.onpremise.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.me.ems.framework.server.api.FOSAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The failover monitor, the module that FOSOperation.loadFOSModule starts right after the failover module.
 * While it runs it keeps this node's health row in FosHealthDetails, which the failover page reads for both
 * nodes (FosServerSettingsUtil.fosMasterAndSlaveDetails): whether the other node answers, whether this
 * server's disk has more than SYMClientUtil.LOW_DISK_SPACE_LIMIT_BYTES free, its free and total space,
 * whether this node's address is one of its static addresses, and whether its clock agrees with the shared
 * database's (within a minute); then the product's own checks (FOSAPI.updateAdditionalHealthDetails).
 * Inferred from those readers: the row is written once a minute, and nothing while failover is not enabled
 * (fos.conf).
 */
public class MonitorFailover implements ModuleStartStopProcessor {

    private static final Logger LOGGER = Logger.getLogger("FailoverMonitorLogger");
    private static final long CHECK_INTERVAL_SECONDS = 60L;
    private static final long ALLOWED_CLOCK_DIFF_MILLIS = 60_000L;

    private ScheduledExecutorService monitor;

    @Override
    public void initialize() {
    }

    @Override
    public void preStartProcess() {
    }

    @Override
    public synchronized void postStartProcess() {
        if (monitor != null) {
            return;
        }
        monitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FailoverMonitor");
            t.setDaemon(true);
            return t;
        });
        monitor.scheduleWithFixedDelay(this::updateHealthDetails, 0L, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void stopProcess() {
        if (monitor != null) {
            monitor.shutdownNow();
            monitor = null;
        }
    }

    /** Records this node's health row once (nothing while failover is not enabled). */
    void updateHealthDetails() {
        if (!FOS.isEnabled()) {
            return;
        }
        try {
            String ip = new FOS().getFOSConfig().ipaddr();
            File home = new File(SyMUtil.getInstallationDir());
            long free = home.getUsableSpace();
            long total = home.getTotalSpace();
            boolean peerReachable = FailoverServerUtil.isOtherServerInFosReachable();
            boolean isStatic = FailoverServerUtil.getStaticIPs().contains(ip);
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                boolean timeSame;
                try (PreparedStatement ps = con.prepareStatement("SELECT CURRENT_TIMESTAMP");
                     ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    Timestamp dbTime = rs.getTimestamp(1);
                    timeSame = Math.abs(dbTime.getTime() - System.currentTimeMillis()) <= ALLOWED_CLOCK_DIFF_MILLIS;
                }
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO FosHealthDetails (SERVER_IP, IS_PEER_REACHABLE,"
                        + " IS_DISKSPACE_ENOUGH, IS_STATIC, IS_TIME_SAME, DISKSPACE, TOTALDISKSPACE) VALUES (?, ?, ?, ?, ?, ?, ?)"
                        + " ON CONFLICT (SERVER_IP) DO UPDATE SET IS_PEER_REACHABLE = EXCLUDED.IS_PEER_REACHABLE,"
                        + " IS_DISKSPACE_ENOUGH = EXCLUDED.IS_DISKSPACE_ENOUGH, IS_STATIC = EXCLUDED.IS_STATIC,"
                        + " IS_TIME_SAME = EXCLUDED.IS_TIME_SAME, DISKSPACE = EXCLUDED.DISKSPACE, TOTALDISKSPACE = EXCLUDED.TOTALDISKSPACE")) {
                    ps.setString(1, ip);
                    ps.setBoolean(2, peerReachable);
                    ps.setBoolean(3, free > SYMClientUtil.LOW_DISK_SPACE_LIMIT_BYTES);
                    ps.setBoolean(4, isStatic);
                    ps.setBoolean(5, timeSame);
                    ps.setLong(6, free);
                    ps.setLong(7, total);
                    ps.executeUpdate();
                }
            }
            FOSAPI fosAPI = ApiFactoryProvider.getfosAPI();
            if (fosAPI != null) {
                fosAPI.updateAdditionalHealthDetails(ip);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to update the failover health details", ex);
        }
    }
}
