/*
 * Static helpers for a primary/secondary failover pair that share a database and a fos.conf
 * properties file. The database helpers read and write the ServerParams and FOSNodeDetails tables,
 * and each call opens and closes its own RelationalAPI connection through closeConnection.
 * isFailoverServer decides whether this node is the standby by comparing fos.conf's ipaddr with
 * FOSNodeDetails. waitForPrimary uses that result and polls the primary with a health check and
 * ping until it answers, stays unreachable too often, or runs out of time. The socket pair is a
 * heartbeat: primaryServerSocket sends a line every 10 s on PORT_NUMBER, and secondaryClientSocket
 * logs those lines until they stop.
 */
package com.me.ems.onpremise.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FosMaintenanceUtil {

    /**
     * getTimeoutInMinutes compares applicableTo against these values, and only the primary and
     * both-servers values yield a timeout.
     */
    private static final String PRIMARY_SERVER = "Primary";
    private static final String SECONDARY_SERVER = "Secondary";
    private static final String BOTH_PRIMARY_AND_SECONDARY = "BothPrimaryAndSecondary";
    /**
     * This is the heartbeat port: primaryServerSocket listens on it and secondaryClientSocket
     * connects to it, so both sides must use the same value before either thread starts.
     */
    public static int PORT_NUMBER = 8383;
    public static Logger logger = Logger.getLogger(FosMaintenanceUtil.class.getName());

    /**
     * Overwrites PARAM_VALUE of the existing ServerParams row named key and never inserts, so an
     * absent key only logs a severe message. Failures are logged and swallowed, so callers cannot
     * tell success from failure.
     */
    public static void updServerParamsUsingRelationalAPI(String key,
            String value) {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection con = null;
        PreparedStatement statement = null;
        String updateSql = "UPDATE ServerParams SET  PARAM_VALUE=?  WHERE PARAM_NAME=?;";
        try {
            con = relapi.getConnection();
            statement = con.prepareStatement(updateSql);
            statement.setString(1, value);
            statement.setString(2, key);
            int res = statement.executeUpdate();
            if (res == 0) {
                logger.log(Level.SEVERE, "Value not updated");
            } else {
                logger.log(Level.INFO, "Value Updated");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception :{0} ", ex);
            return;
        } finally {
            // The statement is closed before its connection, and both calls tolerate null if
            // getConnection or prepareStatement failed.
            closeConnection(statement, logger);
            closeConnection(con, logger);
        }

    }

    /**
     * Returns true when this node's ipaddr from fos.conf matches the node chosen from
     * FOSNodeDetails. Any exception, such as an unreadable config or a database error, yields
     * false.
     */
    public static boolean isFailoverServer() {
        String server_home = null;
        Statement selectStatement = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            server_home = SyMUtil.getInstallationDir();
            // A configured fos.conf.file is resolved relative to the installation directory;
            // otherwise conf/fos.conf is used.
            String confFilePath = PersistenceInitializer
                    .getConfigurationValue("fos.conf.file") != null ? server_home
                    + File.separator
                    + PersistenceInitializer
                    .getConfigurationValue("fos.conf.file")
                    : server_home + File.separator + "conf" + File.separator
                    + "fos.conf";
            Properties props = StartupUtil.getProperties(confFilePath);
            String IPaddr = (String) props.get("ipaddr");
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            selectStatement = conn.createStatement();
            String selectSql = "SELECT IP FROM FOSNodeDetails WHERE LASTSERVINGTIME IS NULL";
            rs = selectStatement.executeQuery(selectSql);
            // A node with no LASTSERVINGTIME is chosen first. Only the first such row is compared,
            // and a mismatch returns false without trying the fallback query.
            if (rs.next()) {
                if (rs.getString("IP").equals(IPaddr)) {
                    return true;
                }
            } else {
                // search with min lastservingtime
                selectSql = "SELECT IP FROM FOSNodeDetails WHERE LASTSERVINGTIME=(SELECT MIN(LASTSERVINGTIME) FROM FOSNodeDetails)";
                // The least recently served node is picked: with times 100 and 200, the node at
                // 100 wins. A tie returns several rows, but only the first is compared.
                rs = selectStatement.executeQuery(selectSql);
                if (rs.next()) {
                    if (rs.getString("IP").equals(IPaddr)) {
                        return true;
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception", ex);
        } finally {
            closeConnection(rs, logger);
            closeConnection(selectStatement, logger);
            closeConnection(conn, logger);
        }
        return false;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so null or other text, a
     * missing row, or a database error all yield false.
     */
    public static boolean isMaintenanceTriggered() {
        boolean ismaintenanceTriggered = false;
        Statement selectStatement = null;
        Connection conn = null;
        ResultSet rs = null;
        String selectSql;
        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            conn = relapi.getConnection();
            selectStatement = conn.createStatement();
            selectSql = "SELECT PARAM_VALUE from ServerParams where PARAM_NAME='isMaintenanceTriggered'";
            rs = selectStatement.executeQuery(selectSql);
                if (rs.next()) {
                    ismaintenanceTriggered = Boolean.parseBoolean(rs.getString("PARAM_VALUE"));
                    return ismaintenanceTriggered;
                }
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Exception while checking Maintenance Triggered ", ex);
        } finally {
          closeConnection(rs, logger);
          closeConnection(selectStatement, logger);
          closeConnection(conn, logger);
        }

        return false;
    }

    /**
     * Returns at once unless isFailoverServer is true. Otherwise it polls every 5 minutes and
     * returns normally on every exit, after which the caller starts the secondary.
     */
    public static void waitForPrimary(long startingTime, int estimatedTimeInMins)
            throws InterruptedException, IOException {

        if (isFailoverServer()) {
            int time = 0;
            int count = 0;
            int retrycount = 4;
            while (true) {
                logger.info("Waiting for Primary Server");
                final long end = System.currentTimeMillis();
                // startingTime must be epoch milliseconds, as from System.currentTimeMillis, for
                // this to give elapsed whole seconds.
                time = (int) ((end - startingTime) / 1000);
                if (FOS.standAloneMasterHealthCheck()) {
                    break;
                }
                // count is never reset after a successful ping, so the fourth failed ping in total
                // ends the wait. With checks 5 minutes apart, that takes at least 15 minutes.
                if (!isPrimaryAliveUsingPing()) {
                    logger.log(Level.SEVERE, "--Master not reachable--");
                    count++;
                    if(count>=retrycount){
                        break;
                    }
                }
                // Whole minutes must exceed the estimate: with estimatedTimeInMins 20, 20 min 59 s
                // keeps waiting and 21 min stops. Because of the 5-minute sleep, the stop happens
                // at the first poll past that point.
                if ((time / 60) > estimatedTimeInMins) {
                    logger.info("Timeout! Master Down");
                    break;
                }
                TimeUnit.MINUTES.sleep(5);
            }
            logger.info("Starting Secondary Server");
        }
    }

    /**
     * Reads peerIP from conf/fos.conf under the server.home system property and pings it once. A
     * missing peerIP returns false, while a missing file throws IOException.
     */
    public static boolean isPrimaryAliveUsingPing() throws IOException {
        String fosConfFile = System.getProperty("server.home") + File.separator
                + "conf" + File.separator + "fos.conf";
        Properties lockFileProps = new Properties();
        FileInputStream fis = new FileInputStream(fosConfFile);
        try {
            lockFileProps.load(fis);
        } finally {
            fis.close();
        }
        String peerIP = lockFileProps.getProperty("peerIP");
        if (peerIP == null) {
            return false;
        }
   
        // In this ping syntax, -n 1 sends one echo request and -w 1000 waits 1000 ms for the
        // reply. Exit code 0 is taken as reachable.
        ProcessBuilder pb = new ProcessBuilder("ping", "-n", "1", "-w", "1000",peerIP);
        final int status = execute(pb);
            logger.log(Level.FINE, "{0}. ret-code: {1}", new Object[]{pb.command(), status});
            return status == 0;

    }
    
    /**
     * Blocks until the command exits and returns its exit code. A failure to start or an interrupt
     * returns 1, which isPrimaryAliveUsingPing reads as unreachable.
     */
    private static int execute(ProcessBuilder pb) {
		if(logger.isLoggable(Level.FINE)) { logger.fine("EXECUTE: "+pb.command());}
		pb.redirectErrorStream(true);
                Process proc;
		try {
			proc = pb.start();
			int status = proc.waitFor();
                        logger.log(Level.INFO, "{0}. ret-code: {1}", new Object[]{pb.command(), status});
			return status;
		} catch (Exception ex) {
                    logger.log(Level.INFO,"Exception {0}", ex);
			return 1;
		}
	}

    /**
     * Connects to peerIP on PORT_NUMBER and logs each line from the primary on a background
     * thread. The receiver ends at end-of-stream or when no line arrives within the 30 s read
     * timeout, three of the primary's 10 s beats. Either way the writer and socket are then closed.
     */
    public static void secondaryClientSocket() {
        String fosConfFile = System.getProperty("server.home") + File.separator
                + "conf" + File.separator + "fos.conf";
        Properties lockFileProps = new Properties();

        try {
            FileInputStream fis = new FileInputStream(fosConfFile);
            try {
                lockFileProps.load(fis);
            } finally {
                fis.close();
            }
            String peerIP = lockFileProps.getProperty("peerIP");
            // Without peerIP there is nothing to connect to, so no receiver thread starts.
            if (peerIP == null) {
                return;
            }
            // A refused or failed connect throws IOException here, which the outer catch logs, so
            // the receiver starts only after a connection exists.
            final Socket clientSocket = new Socket(peerIP, PORT_NUMBER);
            final PrintWriter out = new PrintWriter(
                    clientSocket.getOutputStream());
            final BufferedReader in = new BufferedReader(new InputStreamReader(
                    clientSocket.getInputStream()));
            // When no line arrives in time, readLine throws SocketTimeoutException, an
            // IOException, which the receiver logs as the primary being down.
            clientSocket.setSoTimeout(30000);
            Thread receiver = new Thread(new Runnable() {
                String msg;

                @Override
                public void run() {
                    try {
                        msg = in.readLine();
                        while (msg != null) {
                            logger.log(Level.SEVERE,
                                    "Message from Primary Server {0} ", msg);
                            msg = in.readLine();
                        }
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Primary Server down");
                        logger.log(Level.SEVERE, "Exception {0}", e);
                    } finally {

                        out.close();
                        try {
                            clientSocket.close();
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Exception {0}", e);
                        }
                    }
                }
            });
            // The method returns right after starting the thread, so callers get no signal when
            // the heartbeat stops.
            receiver.start();

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception {0}", e);
        }

    }

    /**
     * Starts a thread that listens on PORT_NUMBER, serves one secondary at a time and sends the
     * line statuscheck every 10 s. The method itself returns immediately.
     */
    public static void primaryServerSocket() {
        Thread sender;
        try {
            sender = new Thread(new Runnable() {
                String msg;

                @Override
                public void run() {
                    try {

                        // If the port is already bound, the exception ends the thread after one
                        // log line and no heartbeat is sent.
                        ServerSocket serverSocket = new ServerSocket(
                                PORT_NUMBER);
                        Socket clientSocket = serverSocket.accept();
                        PrintWriter out = new PrintWriter(
                                clientSocket.getOutputStream());

                        while (true) {
                            msg = "statuscheck";
                            try {
                                // An interrupt is only logged and the loop sends at once, so
                                // interrupting does not stop this thread.
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {

                                logger.log(Level.INFO, "Exception ", e);
                            }
                            out.println(msg);
                            out.flush();
                            // PrintWriter hides write errors, so checkError is how a closed peer
                            // is detected. The sockets are then closed, and a new ServerSocket on
                            // the same port waits for the next secondary.
                            if (out.checkError()) {
                                serverSocket.close();
                                clientSocket.close();
                                out.close();
                                serverSocket = new ServerSocket(
                                        PORT_NUMBER);
                                System.out
                                        .println("Waiting for new connections");
                                clientSocket = serverSocket.accept();
                                out = new PrintWriter(
                                        clientSocket.getOutputStream());
                            }
                        }

                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception in ");
                    }
                }
            });
            sender.start();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }

    }

    /**
     * Null-safe close for JDBC objects and streams. Close failures are logged and not rethrown, so
     * a finally block goes on to close the next resource.
     */
    public static void closeConnection(AutoCloseable obj, Logger logger) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while closing", ex);
        }
    }

    /**
     * Sets key to value, or removes key when value is null, then rewrites the whole of
     * server.home/conf/fos.conf. Properties.store adds a timestamp comment line and does not keep
     * the old key order or comments. If the file cannot be read, the error is logged and nothing
     * is written.
     */
    public static void updateValueinFile(String key, String value) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            String fosConfFile = System.getProperty("server.home")
                    + File.separator + "conf" + File.separator + "fos.conf";
            Properties lockFileProps = new Properties();
            fis = new FileInputStream(fosConfFile);
            lockFileProps.load(fis);
            if (value == null) {
                lockFileProps.remove(key);
            } else {
                lockFileProps.setProperty(key, value);
            }
            // The output stream is opened only after load finishes, because opening it truncates
            // the file being read.
            fos = new FileOutputStream(fosConfFile);
            lockFileProps.store(fos, null);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateValueinFile ", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in updateValueinFile finally ", e);
            }
        }
    }

    /**
     * Returns TIMEOUT_MINUTES when applicableTo is the primary or both-servers value, else 0:
     * applicableTo=Primary with TIMEOUT_MINUTES=15 gives 15, while Secondary gives 0. applicableTo
     * must be present, and a non-numeric timeout throws NumberFormatException.
     */
    public static int getTimeoutInMinutes(Properties currentProfileProps) {
        int totalTime = 0;
        logger.log(Level.INFO, "getTimeoutInMinutes Properties {0}", currentProfileProps);
        if (currentProfileProps.getProperty("applicableTo").equals(BOTH_PRIMARY_AND_SECONDARY) || currentProfileProps.getProperty("applicableTo").equals(PRIMARY_SERVER)) {//No I18N //No I18N
            String integerVal = currentProfileProps.getProperty("TIMEOUT_MINUTES");//No I18N
            if (integerVal != null) {
                totalTime = Integer.parseInt(integerVal);
            }
        }
        return totalTime;

    }

}
