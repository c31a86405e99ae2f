package com.me.framework.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the product codes of stored rows (their PRODUCT_CODE column: the bits of the products a row applies to,
 * see EMSProductUtil) in line with the data files that ship those rows. Each row of a data file that gives a
 * PRODUCT_CODE has it set on the rows of its table that hold the file row's other values (the keys the database
 * generates for a data file's rows are no match).
 */
public class UpdateProductCodeUtil {

    private static final Logger LOGGER = Logger.getLogger("MigrationLogger");

    private UpdateProductCodeUtil() {
    }

    /**
     * Updates the product codes from each data file (a path relative to the server home). A file that is missing
     * or fails is logged and the next one goes on.
     */
    public static void updateProductCode(List<String> dataFiles) {
        for (String dataFile : dataFiles) {
            File file = new File(SyMUtil.getInstallationDir(), dataFile);
            if (!file.isFile()) {
                LOGGER.log(Level.INFO, "No data file {0}; its product codes stay as they are", file);
                continue;
            }
            try {
                int updated = updateProductCode(Xml2DoConverter.transform(file.getPath()));
                LOGGER.log(Level.INFO, "Product codes of {0} rows updated from {1}", new Object[]{updated, file});
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to update the product codes from " + file, ex);
            }
        }
    }

    private static int updateProductCode(DataObject data) throws Exception {
        int updated = 0;
        for (Object table : data.getTableNames()) {
            String tableName = (String) table;
            Iterator rows = data.getRows(tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object productCode = row.get("PRODUCT_CODE");
                if (productCode == null) {
                    continue;
                }
                Criteria criteria = null;
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if ("PRODUCT_CODE".equals(column) || value == null || value instanceof UniqueValueHolder) {
                        continue;
                    }
                    Criteria columnCriteria = new Criteria(Column.getColumn(tableName, (String) column), value, QueryConstants.EQUAL);
                    criteria = criteria == null ? columnCriteria : criteria.and(columnCriteria);
                }
                if (criteria == null) {
                    continue;
                }
                UpdateQuery query = new UpdateQueryImpl(tableName);
                query.setUpdateColumn("PRODUCT_CODE", productCode);
                query.setCriteria(criteria);
                updated += SyMUtil.getPersistence().update(query);
            }
        }
        return updated;
    }
}
