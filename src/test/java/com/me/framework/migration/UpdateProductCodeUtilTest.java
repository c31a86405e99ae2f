/*
 * Points server.home at a home directory under the working directory and applies the schema. It
 * stores two ProductSupportedBulids rows for one build, both with product code 1, and writes a
 * data file in conf that lists only the 1.0 row, with code 3. updateProductCode is given that file
 * as a path relative to server.home. Afterwards the 1.0 row reads 3 and the 2.0 row still reads 1.
 * The rows and the data file are removed, and the earlier server.home is put back when one was
 * set.
 */
package com.me.framework.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The product codes of stored rows follow the data file that ships them; rows the file does not list keep theirs. */
class UpdateProductCodeUtilTest {

    @Test
    void storedRowsTakeTheProductCodeOfTheirDataFileRow() throws Exception {
        // Saved so the finally block can restore it; if it was unset, the value set below stays in
        // place.
        String home = System.getProperty("server.home");
        File serverHome = new File("home").getAbsoluteFile();
        System.setProperty("server.home", serverHome.getPath());
        // A nanoTime suffix keeps the file name distinct between runs, and placing the file under
        // conf lets the relative path passed below resolve against server.home.
        File dataFile = new File(serverHome, "conf" + File.separator + "product-code-test-" + System.nanoTime() + ".xml");
        try {
            ServerStart.applySchema(serverHome);
            // Both rows share this build number, so only the agent version tells them apart when
            // the data file row is matched.
            long build = System.nanoTime();
            add(build, "1.0", 1);
            add(build, "2.0", 1);
            Files.write(dataFile.toPath(), ("<Data><ProductSupportedBulids BUILD_NO=\"" + build + "\" AGENT_VERSION=\"1.0\" PRODUCT_CODE=\"3\"/></Data>")
                    .getBytes(StandardCharsets.UTF_8));

            UpdateProductCodeUtil.updateProductCode(Collections.singletonList("conf" + File.separator + dataFile.getName()));

            assertEquals(3, productCode(build, "1.0"));
            assertEquals(1, productCode(build, "2.0"));
            // Removes both test rows by their shared build number.
            DataAccess.delete("ProductSupportedBulids", new Criteria(Column.getColumn("ProductSupportedBulids", "BUILD_NO"), build, QueryConstants.EQUAL));
        } finally {
            Files.deleteIfExists(dataFile.toPath());
            if (home != null) {
                System.setProperty("server.home", home);
            }
        }
    }

    private static void add(long build, String version, int productCode) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("ProductSupportedBulids");
        row.set("BUILD_NO", build);
        row.set("AGENT_VERSION", version);
        row.set("PRODUCT_CODE", productCode);
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    /**
     * Reads one row by build and agent version; the value is taken as a Number so either an
     * Integer or a Long column value yields an int.
     */
    private static int productCode(long build, String version) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ProductSupportedBulids", "BUILD_NO"), build, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ProductSupportedBulids", "AGENT_VERSION"), version, QueryConstants.EQUAL));
        return ((Number) DataAccess.get("ProductSupportedBulids", criteria).getFirstValue("ProductSupportedBulids", "PRODUCT_CODE")).intValue();
    }
}
