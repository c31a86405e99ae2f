/*
 * Concrete base for MDM tokens that takes both its certificate path and its private key path from
 * the customer's SCEP root CA, chosen by the payload's CustomerID claim.
 */
package com.me.mdm.server.jwt;

import com.adventnet.sym.server.mdm.certificates.MdmCertAuthUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Common class for all JWT based tokens in MDM
 * 
 */
public class MDMJWTToken extends DMJWTTokenCertificate
{
    public MDMJWTToken(String issuer, Long expireTime, Date notBefore, JSONObject payloadJSON) throws Exception
    {
        super(issuer, expireTime, notBefore, payloadJSON);   
    }
    
    public MDMJWTToken(String token) throws Exception
    {
        super(token);
    }

    @Override
    protected String setCertificatePath(JSONObject payloadJSONObject)
    {
        // CustomerID must be a numeric string, as MDMEnrollmentJWTToken stores it, or Long.valueOf
        // throws NumberFormatException.
        return MdmCertAuthUtil.Scep.getScepRootCACertificatePath(Long.valueOf(payloadJSONObject.getString("CustomerID")));
    }

    @Override
    protected String setPrivateKeyPath(JSONObject payloadJSONObject)
    {
        return MdmCertAuthUtil.Scep.getScepRootCAPrivateKeyPath(Long.valueOf(payloadJSONObject.getString("CustomerID")));
    }

}
