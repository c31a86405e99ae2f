// Stand-in for the maker's persistence framework (database access for a tool run outside the server); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

/** A standalone tool's start of the persistence layer: the database is reached (checked) and later let go. */
public class StandAlonePersistence {
    /** Sets server.home (default "home") and checks that the database answers. */
    public void startServer() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            if (!c.isValid(10)) {
                throw new DataAccessException("The database does not answer");
            }
        }
    }

    /** Closes the pooled connections. */
    public void stopDB() {
        RelationalAPI.getInstance().closeIdleConnections();
    }
}
