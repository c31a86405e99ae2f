package com.me.devicemanagement.framework.server.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's SQL templates, each under a number: the file sql/sql-templates.properties shipped with
 * the main code (number=SQL) and, over it, conf/sql-templates.properties in the server home. A template
 * names its variables by placeholders (for example %CUSTOMER_ID% or {TECH_LOGIN_ID}); getSQLString
 * replaces each placeholder given as a key of the variables by its value.
 */
public class SQLProvider {

    private static final Logger LOGGER = Logger.getLogger(SQLProvider.class.getName());
    private static final String TEMPLATES = "sql-templates.properties";
    private static SQLProvider sqlProvider = null;

    private final Properties templates = new Properties();

    private SQLProvider() {
        try (InputStream in = SQLProvider.class.getClassLoader().getResourceAsStream("sql/" + TEMPLATES)) {
            if (in != null) {
                templates.load(in);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to load the SQL templates shipped with the product", ex);
        }
        String home = System.getProperty("server.home");
        File file = new File(home == null ? "." : home, "conf" + File.separator + TEMPLATES);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                templates.load(in);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to load the SQL templates of " + file, ex);
            }
        }
    }

    public static synchronized SQLProvider getInstance() {
        if (sqlProvider == null) {
            sqlProvider = new SQLProvider();
        }
        return sqlProvider;
    }

    /**
     * The SQL of the template with the variables put in; the variables may be null.
     * @throws Exception when no template has that number
     */
    public String getSQLString(int sqlID, Map variables) throws Exception {
        String sql = templates.getProperty(String.valueOf(sqlID));
        if (sql == null) {
            throw new Exception("No SQL template " + sqlID + " in " + TEMPLATES);
        }
        if (variables != null) {
            for (Object entry : variables.entrySet()) {
                Map.Entry variable = (Map.Entry) entry;
                sql = sql.replace(String.valueOf(variable.getKey()), String.valueOf(variable.getValue()));
            }
        }
        return sql;
    }
}
