// Stand-in for the maker's failover service (two servers sharing one database); no registry serves it.
package com.adventnet.persistence.fos;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The failover nodes' status in the database (table FOSNodeDetails: IP, COUNTER, STATUS). */
public class DBUtil {
    private static volatile FOSConfig config;

    private DBUtil() {
    }

    public static void setConfig(FOSConfig fosConfig) {
        config = fosConfig;
    }

    public static FOSConfig getConfig() {
        return config;
    }

    /** [ip, counter, status] of the node; an empty list when the node has no status row. */
    public static List<String> getHealthStatus(String ip) throws SQLException {
        List<String> l = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT IP, COUNTER, STATUS FROM FOSNodeDetails WHERE IP = ?")) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    l.add(rs.getString(1));
                    l.add(String.valueOf(rs.getLong(2)));
                    l.add(rs.getString(3));
                }
            }
        }
        return l;
    }

    /** Records the node's status; its counter goes up by one on each record. */
    public static void updateStatus(String ip, String status) throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO FOSNodeDetails (IP, COUNTER, STATUS) VALUES (?, 1, ?)"
                     + " ON CONFLICT (IP) DO UPDATE SET COUNTER = COALESCE(FOSNodeDetails.COUNTER, 0) + 1, STATUS = EXCLUDED.STATUS")) {
            ps.setString(1, ip);
            ps.setString(2, status);
            ps.executeUpdate();
        }
    }
}
