package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The products this server runs as.
 */
public class EMSProductUtil {

    /**
     * The codes of the products the server runs as (the product settings' "products" list, else the
     * product's own code), in the order they are listed.
     */
    public static List<String> getEMSProductCode() {
        return new ArrayList<>(ApiFactoryProvider.getUtilAccessAPI().getProductList());
    }

    private static Properties productCodeBits = null;

    private static synchronized Properties getProductCodeBits() {
        if (productCodeBits == null) {
            Properties bits = new Properties();
            try (InputStream in = EMSProductUtil.class.getResourceAsStream("product-code-bits.properties")) {
                if (in != null) {
                    bits.load(in);
                }
            } catch (Exception ex) {
                Logger.getLogger(EMSProductUtil.class.getName()).log(Level.WARNING, "Unable to read the product code bits", ex);
            }
            productCodeBits = bits;
        }
        return productCodeBits;
    }

    /** The product codes of the unified flow: every code that stands for a bit (product-code-bits.properties). */
    public static List<String> getProductsInEMSFlow() {
        List<String> productCodes = new ArrayList<>();
        for (String productCode : getProductCodeBits().stringPropertyNames()) {
            productCodes.add(productCode.trim());
        }
        return productCodes;
    }

    /** The bit the product code stands for (product-code-bits.properties); 0 for a code that has none. */
    public static Long getBitwiseValueForProductCode(String productCode) {
        String bit = productCode == null ? null : getProductCodeBits().getProperty(productCode.trim());
        return bit == null ? 0L : Long.valueOf(bit.trim());
    }

    /** The bits of all the products the server runs as. */
    public static Long getBitwiseValueForCurrentProduct() {
        long value = 0L;
        for (String productCode : getEMSProductCode()) {
            value |= getBitwiseValueForProductCode(productCode);
        }
        return value;
    }

    /**
     * The criteria that the table's product code column marks every product the server runs as (all of
     * their bits set).
     */
    public static Criteria constructProductCodeCriteria(String tableName, String columnName) {
        Long value = getBitwiseValueForCurrentProduct();
        Column bits = Column.createOperation(Operation.operationType.BITWISE_AND, Column.getColumn(tableName, columnName), value);
        return new Criteria(bits, value, QueryConstants.EQUAL);
    }
}
