package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of ConfigUtil: lookups on collections (Collection) and on the kinds of configuration
 * (ConfigurationParams, one row a configuration id with its LABEL and the rest).
 */
public class ConfigUtilCore {

    protected static Logger logger = Logger.getLogger("ConfigLogger");

    /** The collection's name, or null when there is no such collection. */
    public static String getCollectionName(Long collectionID) {
        try {
            DataObject collectionDO = DataAccess.get("Collection",
                    new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            return collectionDO.isEmpty() ? null : (String) collectionDO.getFirstValue("Collection", "COLLECTION_NAME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the name of collection " + collectionID, ex);
            return null;
        }
    }

    public static String getCollectionName(long collectionID) {
        return getCollectionName(Long.valueOf(collectionID));
    }

    /** The parameters of the kind of configuration, by column; empty when it is not known. */
    public static Properties getConfigurationParams(int configID) {
        Properties configParams = new Properties();
        try {
            DataObject paramsDO = DataAccess.get("ConfigurationParams",
                    new Criteria(Column.getColumn("ConfigurationParams", "CONFIG_ID"), configID, QueryConstants.EQUAL));
            Row paramsRow = paramsDO.getRow("ConfigurationParams");
            if (paramsRow != null) {
                for (Object column : paramsRow.getColumns()) {
                    Object value = paramsRow.get((String) column);
                    if (value != null) {
                        configParams.put(column, value);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the parameters of configuration " + configID, ex);
        }
        return configParams;
    }
}
