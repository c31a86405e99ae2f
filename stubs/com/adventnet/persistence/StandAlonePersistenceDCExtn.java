// Stand-in for the maker's persistence framework (database population of the product); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

public class StandAlonePersistenceDCExtn extends StandAlonePersistence {
    /**
     * Populates the database: runs the product's schema (db/schema.sql on the class path, its
     * statements each ending with ';' at the end of a line; they create only what is missing), then
     * puts the shipped view definitions into the view framework's tables.
     */
    public void initDbPopulation() throws Exception {
        String sql;
        try (InputStream in = StandAlonePersistenceDCExtn.class.getClassLoader().getResourceAsStream("db/schema.sql")) {
            if (in == null) {
                throw new DataAccessException("db/schema.sql is not on the class path");
            }
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            StringBuilder stmt = new StringBuilder();
            for (String line : sql.split("\n")) {
                if (line.trim().startsWith("--") && stmt.length() == 0) {
                    continue;
                }
                stmt.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    st.execute(stmt.toString());
                    stmt.setLength(0);
                }
            }
            if (!stmt.toString().trim().isEmpty()) {
                st.execute(stmt.toString());
            }
            com.adventnet.client.view.web.ViewConfigModel.populateTables(c);
        }
        com.adventnet.db.persistence.metadata.util.MetaDataUtil.clearCache();
    }
}
