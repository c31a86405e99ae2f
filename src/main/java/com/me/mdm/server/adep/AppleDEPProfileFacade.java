package com.me.mdm.server.adep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.DEPProfileModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The enrollment profile of an ABM server token (DEPEnrollmentProfile, one per token): the setup
 * the token's devices get when they enroll (activation, skipped setup panes, accounts, shared
 * device settings and groups), kept as the JSON the API takes, for the ABM sync that assigns it
 * to the token's devices. Sending it to Apple's service is not part of this server.
 */
public class AppleDEPProfileFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * Saves the model as the profile of its token (tokenId) and returns it as stored; COM0008 when
     * the customer has no such token.
     */
    public JSONObject createOrModifyDEPProfile(DEPProfileModel depProfileModel) throws Exception {
        Long tokenId = depProfileModel.getTokenId();
        Long customerId = depProfileModel.getCustomerId();
        ABMAuthTokenFacade.validateIfDepTokenExists(tokenId, customerId);
        String profileJSON = new ObjectMapper().writeValueAsString(depProfileModel);
        long now = System.currentTimeMillis();
        DataObject dataObject = getProfileDO(tokenId, customerId);
        if (dataObject.isEmpty()) {
            Row row = new Row("DEPEnrollmentProfile");
            row.set("DEP_TOKEN_ID", tokenId);
            row.set("CUSTOMER_ID", customerId);
            row.set("PROFILE_JSON", profileJSON);
            row.set("CREATED_BY", depProfileModel.getUserId());
            row.set("CREATED_TIME", now);
            row.set("MODIFIED_BY", depProfileModel.getUserId());
            row.set("MODIFIED_TIME", now);
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow("DEPEnrollmentProfile");
            row.set("PROFILE_JSON", profileJSON);
            row.set("MODIFIED_BY", depProfileModel.getUserId());
            row.set("MODIFIED_TIME", now);
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.INFO, "ABM profile of token {0} of customer {1} saved by user {2}", new Object[]{tokenId, customerId, depProfileModel.getUserId()});
        return getDEPProfile(tokenId, customerId);
    }

    /** The token's profile as saved, with its token_id; COM0008 when the token has none. */
    public static JSONObject getDEPProfile(Long tokenId, Long customerId) throws Exception {
        DataObject dataObject = getProfileDO(tokenId, customerId);
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", tokenId);
        }
        JSONObject profile = new JSONObject(String.valueOf(dataObject.getFirstValue("DEPEnrollmentProfile", "PROFILE_JSON")));
        profile.put("token_id", tokenId);
        return profile;
    }

    private static DataObject getProfileDO(Long tokenId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DEPEnrollmentProfile", "DEP_TOKEN_ID"), tokenId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DEPEnrollmentProfile", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        return MDMUtil.getPersistence().get("DEPEnrollmentProfile", criteria);
    }
}
