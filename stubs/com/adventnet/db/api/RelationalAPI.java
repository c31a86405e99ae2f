// Stand-in for the maker's persistence framework (SQL-level access to the database); no registry serves it.
package com.adventnet.db.api;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.postgres.DCPostgresSQLGenerator;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import com.zoho.cp.TraceInfo;

/**
 * The database of ${server.home}/conf/database_params.conf (keys url, username, password;
 * server.home defaults to "home"): connections, SQL made from the query objects by the program's
 * generator (DCPostgresSQLGenerator), and statements run over JDBC.
 * Connections come from a small pool; close() gives one back. Inside a transaction begun through
 * DataAccess.getTransactionManager(), getConnection() hands out the transaction's connection.
 */
public class RelationalAPI {
    private static final int MAX_IDLE = 10;
    private static volatile RelationalAPI instance;
    private static final ThreadLocal<Connection> TX = new ThreadLocal<>();

    private final Ansi92SQLGenerator generator = new DCPostgresSQLGenerator();
    private final ConcurrentLinkedDeque<Connection> idle = new ConcurrentLinkedDeque<>();
    private final java.util.Map<Object, TraceInfo> inUse = new java.util.concurrent.ConcurrentHashMap<>();
    private Properties params;

    public static RelationalAPI getInstance() {
        if (instance == null) {
            synchronized (RelationalAPI.class) {
                if (instance == null) {
                    instance = new RelationalAPI();
                }
            }
        }
        return instance;
    }

    public Ansi92SQLGenerator getSQLGenerator() {
        return generator;
    }

    // ---------------------------------------------------------------- connections

    private synchronized Properties params() throws SQLException {
        if (params == null) {
            String home = System.getProperty("server.home", "home");
            File f = new File(home, "conf" + File.separator + "database_params.conf");
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new SQLException("Cannot read the database settings " + f + ": " + e.getMessage(), e);
            }
            params = p;
        }
        return params;
    }

    public Connection getConnection() throws SQLException {
        Connection tx = TX.get();
        if (tx != null) {
            return wrap(tx, false);
        }
        Connection c;
        while ((c = idle.poll()) != null) {
            if (!c.isClosed()) {
                return wrap(c, true);
            }
        }
        return wrap(open(), true);
    }

    private Connection open() throws SQLException {
        Properties p = params();
        Properties props = new Properties();
        props.setProperty("user", p.getProperty("username", ""));
        props.setProperty("password", p.getProperty("password", ""));
        // strings are sent untyped, so the server types them from the column they meet
        props.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(p.getProperty("url").trim(), props);
    }

    /** A connection whose close() gives the physical one back to the pool (or, in a transaction, does nothing). */
    private Connection wrap(Connection physical, boolean pooled) {
        boolean[] closed = {false};
        Object token = new Object();
        if (pooled) {
            Thread t = Thread.currentThread();
            inUse.put(token, new TraceInfo(t.getName(), System.currentTimeMillis(), t.getStackTrace()));
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, m, args) -> {
                    String n = m.getName();
                    if ("close".equals(n) && m.getParameterCount() == 0) {
                        if (!closed[0]) {
                            closed[0] = true;
                            if (pooled) {
                                inUse.remove(token);
                                release(physical);
                            }
                        }
                        return null;
                    }
                    if ("isClosed".equals(n) && m.getParameterCount() == 0) {
                        return closed[0] || physical.isClosed();
                    }
                    if ("unwrap".equals(n) && args[0] == Connection.class) {
                        return physical;
                    }
                    if (closed[0] && !"toString".equals(n) && !"hashCode".equals(n) && !"equals".equals(n)) {
                        throw new SQLException("Connection is closed");
                    }
                    try {
                        return m.invoke(physical, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private void release(Connection c) {
        try {
            if (c.isClosed()) {
                return;
            }
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            if (idle.size() < MAX_IDLE) {
                idle.push(c);
                return;
            }
            c.close();
        } catch (SQLException e) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // dropping a broken connection
            }
        }
    }

    /** Where and since when each pooled connection now handed out was taken. */
    public java.util.Collection<TraceInfo> getInUseConnections() {
        return new ArrayList<>(inUse.values());
    }

    /** Closes the connections that wait in the pool. */
    public void closeIdleConnections() {
        Connection c;
        while ((c = idle.poll()) != null) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // closing only
            }
        }
    }

    /** Binds a connection to the thread: begin of a transaction (autocommit off) or its end (null). */
    public static void bindTransactionConnection(Connection physical) {
        if (physical == null) {
            TX.remove();
        } else {
            TX.set(physical);
        }
    }

    public static Connection getTransactionConnection() {
        return TX.get();
    }

    /** A new physical connection, not pooled, for a transaction. */
    public Connection openPhysicalConnection() throws SQLException {
        return open();
    }

    // ---------------------------------------------------------------- SQL text

    /** SELECT of the query, values written as quoted literals. */
    public String getSelectSQL(Query query) throws QueryConstructionException {
        List<Object> old = Ansi92SQLGenerator.collectParameters(null);
        try {
            return generator.getSQLForSelect(query);
        } finally {
            Ansi92SQLGenerator.collectParameters(old);
        }
    }

    public String getUpdateSQL(UpdateQuery query) throws QueryConstructionException {
        List<Object> old = Ansi92SQLGenerator.collectParameters(null);
        try {
            return generator.getSQLForUpdate(query);
        } finally {
            Ansi92SQLGenerator.collectParameters(old);
        }
    }

    public String getDeleteSQL(DeleteQuery query) throws QueryConstructionException {
        List<Object> old = Ansi92SQLGenerator.collectParameters(null);
        try {
            return generator.getSQLForDelete(query);
        } finally {
            Ansi92SQLGenerator.collectParameters(old);
        }
    }

    public String getInsertSQL(InsertQueryImpl query) throws QueryConstructionException {
        List<Object> old = Ansi92SQLGenerator.collectParameters(null);
        try {
            return generator.getSQLForInsert(query);
        } finally {
            Ansi92SQLGenerator.collectParameters(old);
        }
    }

    /** INSERT of one row of the table (column to value), values written as quoted literals. */
    public String getInsertSQL(String tableName, java.util.Map<com.adventnet.ds.query.Column, Object> values) {
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        for (java.util.Map.Entry<com.adventnet.ds.query.Column, Object> e : values.entrySet()) {
            cols.append(cols.length() == 0 ? "" : ", ").append(Ansi92SQLGenerator.ident(e.getKey().getColumnName()));
            vals.append(vals.length() == 0 ? "" : ", ").append(Ansi92SQLGenerator.literal(e.getValue()));
        }
        return "INSERT INTO " + Ansi92SQLGenerator.ident(tableName) + " (" + cols + ") VALUES (" + vals + ")";
    }

    /** The statement made by the generator call, with its values as parameters; params receives the values. */
    public interface SQLMaker {
        String make() throws QueryConstructionException;
    }

    public static String makeWithParameters(SQLMaker maker, List<Object> params) throws QueryConstructionException {
        List<Object> old = Ansi92SQLGenerator.collectParameters(params);
        try {
            return maker.make();
        } finally {
            Ansi92SQLGenerator.collectParameters(old);
        }
    }

    public static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    // ---------------------------------------------------------------- running

    /** Runs the select on the connection; the DataSet must be closed (the connection stays open). */
    public DataSet executeQuery(Query query, Connection conn) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        String sql = makeWithParameters(() -> generator.getSQLForSelect(query), params);
        List<String> names = null;
        if (query instanceof com.adventnet.ds.query.SelectQuery) {
            names = new ArrayList<>();
            for (com.adventnet.ds.query.Column c : ((com.adventnet.ds.query.SelectQuery) query).getSelectColumns()) {
                names.add(c.getColumnAlias() != null ? c.getColumnAlias() : String.valueOf(c.getColumnName()));
            }
        }
        PreparedStatement ps = prepare(conn, sql, params);
        try {
            return new DataSet(ps, ps.executeQuery(), names);
        } catch (SQLException e) {
            ps.close();
            throw new SQLException(e.getMessage() + " [SQL: " + sql + "]", e.getSQLState(), e);
        }
    }

    public DataSet executeReadOnlyQuery(Query query, Connection conn) throws QueryConstructionException, SQLException {
        return executeQuery(query, conn);
    }

    /** Runs the given SQL text as it is. */
    public DataSet executeQuery(String sql, Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            return new DataSet(st, rs);
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    /**
     * Runs the given SQL text as it is on the caller's statement; the result set is the caller's to
     * close. The column-type map (for drivers that need one) is not needed by PostgreSQL's.
     */
    public ResultSet executeQueryForSQL(String sql, java.util.Map columnTypes, Statement statement) throws SQLException {
        return statement.executeQuery(sql);
    }

    /** Runs the given SQL text as it is, on a connection of its own; true when it gave a result set. */
    public boolean execute(String sql) throws SQLException {
        try (Connection conn = getConnection()) {
            return execute(conn, sql);
        }
    }

    /** Runs the SQL text as it is; after DDL the cached table definitions are dropped. */
    public boolean execute(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            return st.execute(sql);
        } finally {
            if (sql.trim().toUpperCase(java.util.Locale.ROOT).matches("(?s)(CREATE|ALTER|DROP)\\b.*")) {
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.clearCache();
            }
        }
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException {
        return ps.executeUpdate();
    }

    /** Runs the given SQL text with the values bound to its parameters; the count of rows changed. */
    public int executeUpdate(String sql, Object[] values) throws SQLException {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; values != null && i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** The UPDATE prepared on the connection with its values bound; run it with executeUpdate. */
    public PreparedStatement createUpdateStatement(UpdateQuery query, Connection conn) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        String sql = makeWithParameters(() -> generator.getSQLForUpdate(query), params);
        return prepare(conn, sql, params);
    }

    public void truncateTable(String tableName) throws SQLException {
        execute("TRUNCATE TABLE " + Ansi92SQLGenerator.ident(tableName));
    }
}
