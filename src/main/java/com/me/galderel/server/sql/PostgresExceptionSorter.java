package com.me.galderel.server.sql;

import com.adventnet.db.adapter.BaseExceptionSorter;
import com.me.devicemanagement.onpremise.server.troubleshooter.postgres.PostgresCorruptionDetectionUtil;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A db-specific implementation of BaseExceptionSorter for PostgreSQL.
 */

public class PostgresExceptionSorter extends BaseExceptionSorter {
	
	private static Logger logger = Logger.getLogger(PostgresExceptionSorter.class.getName());


	/**
	 * Check whether the given <code>SQLException</code> is Fatal or not. A fatal
	 * exception is specific to a Connection instance. If a fatal exception occurs,
	 * then the resources associated with that Connection instance must be closed.
	 *
	 * @param e the <code>SQLException</code>
	 * @return true when the SQL state is a connection failure (class 08) or an operator
	 *         intervention such as a terminated connection (class 57P); the masked exception is
	 *         also logged and checked for corruption
	 */
	public boolean isExceptionFatal(SQLException e) {
		logger.log(Level.INFO, "Entered Postgres Sorter");
		// The message is masked before anything is logged, so quoted pgp_sym_* arguments are not
		// written to the log.
		String maskedString = maskSensitiveMessages(e.getMessage());
		// The rebuilt exception keeps the SQL state and error code but not the original cause or
		// stack trace.
		SQLException maskSqlException = new SQLException(maskedString, e.getSQLState(), e.getErrorCode());
		String exceptionMsg = maskSqlException.getMessage();
		int errorCode = maskSqlException.getErrorCode();
		logger.info("Exception: " + maskSqlException);
		logger.info("Error Code: " + errorCode);
		logger.info("Error msg: " + exceptionMsg);
		// Corruption detection sees only the masked message.
		PostgresCorruptionDetectionUtil.getInstance().checkForCorruption(exceptionMsg);
		String sqlState = e.getSQLState();
		return sqlState != null && (sqlState.startsWith("08") || sqlState.startsWith("57P"));
	}

	
	/**
	 * A null message stays null, so the rebuilt exception then has no message.
	 */
	String maskSensitiveMessages(String message) {
		if (message == null) {
			return null;
		}
		//Masks pgp_sym_* calls whose second and optional third arguments are quoted strings.
		//Arguments containing more single quotes than that are not matched.
			String regExPattern = "pgp_sym_[^(]*\\(('[^']*'|[^,]*),('[^']*')(,('[^']*'))?\\)";
			// For example, pgp_sym_encrypt(col,'k') becomes the mask alone, since the function
			// name is part of the match.
			return message.replaceAll(regExPattern, "******************");
	}
}
