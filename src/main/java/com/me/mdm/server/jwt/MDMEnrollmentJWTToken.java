/*
 * Apple invite enrollment token whose erid and CustomerID claims are stored as strings. It is
 * valid for five minutes from creation and is signed or checked with the customer's SCEP root CA
 * keys through MDMJWTToken.
 */
package com.me.mdm.server.jwt;

import java.util.Date;

import org.json.JSONObject;

/**
 * JWT token used for Apple invite enrollment
 * 
 */
public class MDMEnrollmentJWTToken extends MDMJWTToken
{
	public static String issuer = "AppleInviteEnrollment";
    public static Long expireTime = 300000L; //valid for 5 mins
    public static Date notBefore = null;

    public MDMEnrollmentJWTToken(Long erid, Long customerID) throws Exception {
        super(issuer, expireTime, notBefore, new JSONObject().put("erid", String.valueOf(erid)).put("CustomerID", String.valueOf(customerID)));
    }
    
    public MDMEnrollmentJWTToken(String token) throws Exception
    {
        super(token);
    }

}
