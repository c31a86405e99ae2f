package com.me.devicemanagement.onpremise.server.rocksdb;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The RocksDB part of the scalability usage data: whether the server keeps its queues and caches
 * in RocksDB (isRocksEnabled) and how many entries its store holds (storedEntries, rows of
 * RocksHashStore). Never throws: a count that cannot be read is left out.
 */
public class RocksMETrackHandler {

    private static final Logger LOGGER = Logger.getLogger("RocksLogger");

    public static JSONObject getMETrackData() {
        JSONObject data = new JSONObject();
        try {
            data.put("isRocksEnabled", RocksDBStartupUtil.getInstance().isRocksEnabled());
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM RocksHashStore");
                 ResultSet rs = ps.executeQuery()) {
                data.put("storedEntries", rs.next() ? rs.getLong(1) : 0L);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to gather the RocksDB usage data", e);
        }
        return data;
    }
}
