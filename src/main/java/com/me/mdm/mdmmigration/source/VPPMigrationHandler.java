/*
 * Looks up the VPP token linked to a customer's business store and returns its S_TOKEN as JSON
 * text inside a response model. fetchVPPTokenDetails runs three steps in order: it queries the
 * token row, rejects a missing or expired token, then builds the JSON. Because of this order, the
 * builder can assume a row exists.
 */
package com.me.mdm.mdmmigration.source;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONObject;

public class VPPMigrationHandler {
    public AFWResponseModel fetchVPPTokenDetails(AFWRequestModel vppRequestModel) throws Exception {
        AFWResponseModel response = new AFWResponseModel();
        DataObject vppTokenDO = getVPPTokenDetailsDO(vppRequestModel);
        validateVppTokenDetails(vppTokenDO);
        response.setData(constructVppTokenDetails(vppTokenDO));
        return response;
    }

    private DataObject getVPPTokenDetailsDO(AFWRequestModel vppRequestModel) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedBusinessStore"));
        // Inner joins drop any store with no linked token, so such a store gives an empty result
        // and a COM0005 error.
        Join storeToMdVppRelJoin = new Join("ManagedBusinessStore", "MdBusinessStoreToVppRel", new String[]{"BUSINESSSTORE_ID"}, new String[]{"BUSINESSSTORE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(storeToMdVppRelJoin);
        Join mdVppToTokenRelJoin = new Join("MdBusinessStoreToVppRel", "MdVPPTokenDetails", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(mdVppToTokenRelJoin);
        Criteria customerCriteria = new Criteria(Column.getColumn("MdVPPTokenDetails", "CUSTOMER_ID"), vppRequestModel.getCustomerId(), QueryConstants.EQUAL);
        Criteria businessStoreCriteria = new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), vppRequestModel.getBusinessStore(), QueryConstants.EQUAL);
        // Both the customer and the store must match, so a store ID that belongs to another
        // customer also returns nothing.
        selectQuery.setCriteria(customerCriteria.and(businessStoreCriteria));
        // Only three columns are fetched, and the later steps read only EXPIRY_DATE and S_TOKEN
        // from them.
        selectQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "TOKEN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "S_TOKEN"));
        selectQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "EXPIRY_DATE"));
        return MDMUtil.getPersistence().get(selectQuery);
    }

    private void validateVppTokenDetails(DataObject vppTokenDO) throws DataAccessException{
        if (vppTokenDO == null || vppTokenDO.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"BusinessStoreId"});
        }
        else{
            Long tokenExpiryDate = (Long) vppTokenDO.getRow("MdVPPTokenDetails").get("EXPIRY_DATE");
            // The comparison is inclusive: with an expiry of 5000 and a current time of 5000
            // milliseconds, the token already counts as expired.
            if(tokenExpiryDate <= MDMUtil.getCurrentTimeInMillis()){
                throw new APIHTTPException("APP0010", new Object[]{"The token was already Expired"});
            }
        }
    }

    private String constructVppTokenDetails(DataObject dataObject) throws Exception{
        String sToken = (String) dataObject.getRow("MdVPPTokenDetails").get("S_TOKEN");
        JSONObject vppTokenDetails = new JSONObject();
        // When the token is empty, the object gets no key and the method returns the text {}
        // rather than an error.
        if(!MDMStringUtils.isEmpty(sToken)){
            vppTokenDetails.put("sToken", sToken);
        }
        return vppTokenDetails.toString();
    }
}
