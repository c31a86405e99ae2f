// Stand-in for the maker's persistence framework (named counters kept in the database); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Named counters (table PersistenceCounter): each call gives the counter's next value, from 1. */
public class Counter {
    private Counter() {
    }

    public static long nextValue(String counterName) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO PersistenceCounter (COUNTER_NAME, COUNTER_VALUE) VALUES (?, 1)"
                     + " ON CONFLICT (COUNTER_NAME) DO UPDATE SET COUNTER_VALUE = PersistenceCounter.COUNTER_VALUE + 1"
                     + " RETURNING COUNTER_VALUE")) {
            ps.setString(1, counterName);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (java.sql.SQLException e) {
            throw new DataAccessException("Cannot advance the counter " + counterName, e);
        }
    }
}
