package com.me.devicemanagement.onpremise.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Which other machines may reach the bundled PostgreSQL: the "host" lines of its pg_hba.conf. Each change is
 * written to the file and the database is told to read it again.
 */
public class PgsqlHbaConfUtil {
    private static final Logger LOGGER = Logger.getLogger(PgsqlHbaConfUtil.class.getName());
    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
    private final File hbaFile;

    public PgsqlHbaConfUtil(String hbaFilePath) {
        this.hbaFile = new File(hbaFilePath);
    }

    /**
     * Whether the temporary pg_hba file (pg_hba_Temp.conf in the database's data folder) is in use, so that
     * changes go to it.
     */
    public static boolean isPgHbaTempEnabled() {
        String dbHome = System.getProperty("db.home");
        return dbHome != null && new File(dbHome + File.separator + "data" + File.separator + "pg_hba_Temp.conf").isFile();
    }

    /** The address as pg_hba.conf takes it: an IPv4 address gets /32; a range or a host name stays. */
    static String toHbaAddress(String host) {
        String address = host.trim();
        return IPV4.matcher(address).matches() ? address + "/32" : address;
    }

    private static boolean isLineForHost(String line, String address) {
        String[] fields = line.trim().split("\\s+");
        return fields.length >= 4 && fields[0].startsWith("host") && fields[3].equalsIgnoreCase(address);
    }

    private List<String> readLines() throws IOException {
        return hbaFile.isFile() ? new ArrayList<>(Files.readAllLines(hbaFile.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    private void writeLines(List<String> lines) throws IOException {
        // the database's data folder holds the file; a database home without one gets it
        Files.createDirectories(hbaFile.getAbsoluteFile().toPath().getParent());
        Files.write(hbaFile.toPath(), lines, StandardCharsets.UTF_8);
        reloadConf();
    }

    /** Lets every database user in from the host (a name, an address or a range). */
    public void grantAccessForHost(String host) throws IOException {
        grantAccessForHost(host, "all");
    }

    /** Lets the database user in from the host (a name, an address or a range), with a password; once. */
    public void grantAccessForHost(String host, String user) throws IOException {
        String address = toHbaAddress(host);
        List<String> lines = readLines();
        for (String line : lines) {
            String[] fields = line.trim().split("\\s+");
            if (isLineForHost(line, address) && fields[2].equals(user)) {
                return;
            }
        }
        lines.add("host    all    " + user + "    " + address + "    md5");
        writeLines(lines);
        LOGGER.log(Level.INFO, "Database access granted to {0} from {1}", new Object[]{user, address});
    }

    /** Removes every line that lets anyone in from the host. */
    public void revokeAccessForHost(String host) throws IOException {
        String address = toHbaAddress(host);
        List<String> lines = readLines();
        if (lines.removeIf(line -> isLineForHost(line, address))) {
            writeLines(lines);
            LOGGER.log(Level.INFO, "Database access revoked from {0}", address);
        }
    }

    private static void reloadConf() {
        Properties props = DBUtil.getDBServerProperties();
        String url = props.getProperty("url", "");
        if (!url.startsWith("jdbc:postgresql")) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password", ""));
             Statement statement = connection.createStatement()) {
            statement.execute("SELECT pg_reload_conf()");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "The database was not told to read pg_hba.conf again", ex);
        }
    }
}
