// Stand-in for the maker's persistence framework (helpers); no registry serves it.
package com.adventnet.persistence;

import java.security.SecureRandom;

public class PersistenceUtil {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PersistenceUtil() {
    }

    /** A random password of 16 letters and digits. */
    public static String generateRandomPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** A data object that can be changed, holding the given one's rows and pending changes. */
    public static DataObject constructDO(DataObject dataObject) throws DataAccessException {
        if (dataObject instanceof WritableDataObject) {
            return dataObject;
        }
        DataObject d = DataAccess.constructDataObject();
        if (dataObject != null) {
            d.merge(dataObject);
        }
        return d;
    }
}
