package com.me.devicemanagement.onpremise.server.rocksdb;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.toolkit.cache.CacheManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's key-value store when it keeps queues and caches outside the plain database tables (RocksDB in
 * the product, switched on by the parameter enableRocks): named hashes of text fields and values, kept here in
 * one database table (RocksHashStore: HASH_NAME, FIELD_NAME, FIELD_VALUE), and the persistable cache
 * (OP_CACHE) that RocksPersistableCacheAPI keeps in the server's cache manager.
 */
public class RocksDBServerUtil {

    private static final Logger LOGGER = Logger.getLogger("RocksLogger");

    private static final String OP_CACHE = "OP_CACHE";

    /** Makes the persistable cache ready; true once it is. */
    public static boolean initCacheStore() {
        CacheManager.defaultManager().getCache(OP_CACHE);
        LOGGER.log(Level.INFO, "Persistable cache store {0} ready", OP_CACHE);
        return true;
    }

    /** The field's value in the hash; null when the hash has no such field. */
    public static String hget(String hashName, String field) throws Exception {
        String sql = "SELECT FIELD_VALUE FROM RocksHashStore WHERE HASH_NAME = ? AND FIELD_NAME = ?";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, hashName);
            ps.setString(2, field);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Sets the field of the hash to the value, replacing the value it had. */
    public static void hset(String hashName, String field, String value) throws Exception {
        String sql = "INSERT INTO RocksHashStore (HASH_NAME, FIELD_NAME, FIELD_VALUE) VALUES (?, ?, ?)"
                + " ON CONFLICT (HASH_NAME, FIELD_NAME) DO UPDATE SET FIELD_VALUE = EXCLUDED.FIELD_VALUE";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, hashName);
            ps.setString(2, field);
            ps.setString(3, value);
            ps.executeUpdate();
        }
    }

    /** Removes the field from the hash; whether it was there. */
    public static boolean hdel(String hashName, String field) throws Exception {
        String sql = "DELETE FROM RocksHashStore WHERE HASH_NAME = ? AND FIELD_NAME = ?";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, hashName);
            ps.setString(2, field);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * The state of the queue kept in the store: totalCount, the items waiting (Long; the fields of the queue's
     * file name hash ROCKS_Q_FILENAME_&lt;queue&gt;). IllegalStateException when the store cannot be read.
     */
    public static Properties getRocksQueueDetails(String queueName) {
        String sql = "SELECT COUNT(*) FROM RocksHashStore WHERE HASH_NAME = ?";
        Properties details = new Properties();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, "ROCKS_Q_FILENAME_" + queueName);
            try (ResultSet rs = ps.executeQuery()) {
                details.put("totalCount", rs.next() ? rs.getLong(1) : 0L);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to read the queue " + queueName + " from the store", ex);
        }
        return details;
    }

    /** The object as text (its Java serialization in Base64); null when it cannot be serialized. */
    public static String serialize(Object object) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to serialize " + object, ex);
            return null;
        }
    }

    /** The object that serialize gave the text for; null when the text is not such an object. */
    public static Object deserialize(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to deserialize the stored value", ex);
            return null;
        }
    }

    private RocksDBServerUtil() {
    }
}
