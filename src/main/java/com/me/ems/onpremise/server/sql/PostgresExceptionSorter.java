/*
 * Decides whether a PostgreSQL SQLException is fatal by its SQLSTATE, after masking pgp_sym_ call
 * arguments in the message that is logged and passed to the corruption check.
 */
package com.me.ems.onpremise.server.sql;

import com.adventnet.db.adapter.BaseExceptionSorter;
import com.me.devicemanagement.onpremise.server.troubleshooter.postgres.PostgresCorruptionDetectionUtil;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresExceptionSorter extends BaseExceptionSorter {

	private static Logger logger = java.util.logging.Logger.getLogger(PostgresExceptionSorter.class.getName());		
	@SuppressWarnings("deprecation")
	@Override
	public boolean isExceptionFatal(SQLException exp) {
		logger.log(Level.INFO, "Entered Postgres Sorter");
		String maskedString = maskSensitiveMessages(exp.getMessage());
		SQLException maskedSqlException = new SQLException(maskedString, exp.getSQLState(), exp.getErrorCode());
        final String exception_msg = maskedSqlException.getMessage(); 
        final int errorCode = maskedSqlException.getErrorCode();
        logger.info("Exception: "+ maskedSqlException);  
        logger.info("Error Code: "+ errorCode);  
        logger.info("Error msg: "+ exception_msg); 
		PostgresCorruptionDetectionUtil.getInstance().checkForCorruption(exception_msg);  
        final String sqlState = exp.getSQLState();
        // The state comes from the original exception. SQLSTATE class 08 (connection exception) or
        // 57P (PostgreSQL operator intervention) is fatal: for example, 08006 is fatal, while
        // 23505 and a null state are not.
        return sqlState != null && (sqlState.startsWith("08") || sqlState.startsWith("57P"));
	}
	String maskSensitiveMessages(String message) {
		if (message == null) {
			return null;
		}

		// Masks calls such as pgp_sym_encrypt('x','k') whose second and optional third arguments
		// are single-quoted. A space after a comma stops the match.
		return message.replaceAll("pgp_sym_[^(]*\\(('[^']*'|[^,]*),('[^']*')(,('[^']*'))?\\)", "******************");
	}
}
