package com.adventnet.sym.server.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes the purpose tokens of DCPurposeTokenUtil: a random token (32 random bytes in hex) stored
 * for the purpose and branch office, in place of the one it had.
 */
public class DCPurposeTokenAPIKey {

    private static Logger logger = Logger.getLogger("DCAPIKeyLogger");

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Stores a new token for the purpose of the branch office and gives it. */
    public String generatePurposeToken(int purposeKey, Long branchID) throws Exception {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        DataObject tokenDO = SyMUtil.getPersistence().get("DCPurposeToken", DCPurposeTokenUtil.getCriteria(purposeKey, null, branchID));
        Row row = tokenDO.getRow("DCPurposeToken");
        if (row == null) {
            row = new Row("DCPurposeToken");
            row.set("PURPOSE_KEY", purposeKey);
            row.set("BRANCH_OFFICE_ID", branchID);
            row.set("PURPOSE_TOKEN", token.toString());
            row.set("CREATED_TIME", System.currentTimeMillis());
            tokenDO.addRow(row);
        } else {
            row.set("PURPOSE_TOKEN", token.toString());
            row.set("CREATED_TIME", System.currentTimeMillis());
            tokenDO.updateRow(row);
        }
        SyMUtil.getPersistence().update(tokenDO);
        logger.log(Level.INFO, "Purpose token {0} generated for branch office {1}", new Object[]{purposeKey, branchID});
        return token.toString();
    }
}
