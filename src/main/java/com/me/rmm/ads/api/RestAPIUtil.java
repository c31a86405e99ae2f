package com.me.rmm.ads.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Iterator;
import java.util.Properties;

/**
 * The REST APIs of the RMM server that a product calls, as registered in the database: each API
 * (RestAPIDetails: its product, name, address and HTTP method) and the headers sent with it
 * (RestAPIHeaders). This is the plainest working form of the API registry; the rows come with the
 * RMM integration's set-up.
 */
public class RestAPIUtil {

    private RestAPIUtil() {
    }

    /** The ID of the product's API of that name; null when none is registered. */
    public static Long getAPIId(Long productId, String apiName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("RestAPIDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RestAPIDetails", "API_NAME"), apiName, QueryConstants.EQUAL));
        DataObject apiDO = SyMUtil.getPersistence().get("RestAPIDetails", criteria);
        Row apiRow = apiDO == null ? null : apiDO.getRow("RestAPIDetails");
        return apiRow == null ? null : (Long) apiRow.get("API_ID");
    }

    /** The API's row (address, method); null when no API has the ID. */
    public static Row getAPIDetails(Long apiId) throws DataAccessException {
        DataObject apiDO = SyMUtil.getPersistence().get("RestAPIDetails", new Criteria(Column.getColumn("RestAPIDetails", "API_ID"), apiId, QueryConstants.EQUAL));
        return apiDO == null ? null : apiDO.getRow("RestAPIDetails");
    }

    /** The headers to send with the API, by name; empty when it has none. */
    public static Properties getAPIHeaders(Long apiId) throws DataAccessException {
        Properties headers = new Properties();
        DataObject headersDO = SyMUtil.getPersistence().get("RestAPIHeaders", new Criteria(Column.getColumn("RestAPIHeaders", "API_ID"), apiId, QueryConstants.EQUAL));
        if (headersDO != null) {
            Iterator rows = headersDO.getRows("RestAPIHeaders");
            while (rows.hasNext()) {
                Row header = (Row) rows.next();
                headers.put(header.get("HEADER_NAME"), header.get("HEADER_VALUE"));
            }
        }
        return headers;
    }
}
