package com.adventnet.sym.server.crawler.util;

import com.adventnet.db.api.RelationalAPI;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads a plain SQL dump into the product database.
 */
public class CommandExecutor {

	private static Logger logger = Logger.getLogger("CRSLogger");

	/**
	 * Runs each statement of the dump file (statements end with ';' at the end of a line; lines
	 * starting with "--" are skipped) in one transaction. Any failure rolls the whole dump back
	 * and is thrown.
	 */
	public static void dumpData(String dumpFile) throws Exception {
		int count = 0;
		try (Connection conn = RelationalAPI.getInstance().getConnection();
			 BufferedReader reader = Files.newBufferedReader(Paths.get(dumpFile), StandardCharsets.UTF_8)) {
			boolean autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try (Statement stmt = conn.createStatement()) {
				StringBuilder sql = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					if (sql.length() == 0 && (line.trim().isEmpty() || line.trim().startsWith("--"))) {
						continue;
					}
					sql.append(line).append('\n');
					if (line.trim().endsWith(";")) {
						String statement = sql.toString().trim();
						stmt.execute(statement.substring(0, statement.length() - 1));
						sql.setLength(0);
						count++;
					}
				}
				if (sql.toString().trim().length() > 0) {
					stmt.execute(sql.toString().trim());
					count++;
				}
				conn.commit();
			} catch (Exception ex) {
				conn.rollback();
				throw ex;
			} finally {
				conn.setAutoCommit(autoCommit);
			}
		}
		logger.log(Level.INFO, "Dumped {0} statements from {1}", new Object[]{count, dumpFile});
	}
}
