package com.me.mdm.server.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.json.JSONObject;

/**
 * This is the base class for all JWT related activities
 *
 * There are two modes of creating the JWT
 * Creation mode : To create a JWT Token
 * Verification mode : To verify a received JWT Token 
 * 
 * <p>
 * For creating a token in this mode we need
 * <UL>
    <LI>
        issuer : Unique Id associated with the JWT (String)
    </LI>
    <LI>
        expiry : Time limit of the JWT to be valid (Long)
    </LI>
 * </UL>
 * 
 * <b>Optional</b> arguments that can also be provided 
 * 
 * <UL>
    <LI>
        notBefore - JWT is not valid before this time (Date)
    </LI>
    <LI>
        payloadJSON - Other key value pairs that needs to be added to the JWT (JSONObject)
    </LI>
 * </UL>
 * 
 * <p>
 * For verifying a token in this mode we need
 * <UL>
    <LI>
        token - JWT Token (String)
    </LI>
 * </UL>
 * 
 * </p>
 */
public abstract class DMJWT extends JWT
{
    private String token;
    private JWTCreator.Builder jwtBuilder;
    private String issuer, audience, subject;
    private Date expiresAt, notBefore, issuedAt;
    private String jwtId;
    private JSONObject payloadJSON;
    private com.auth0.jwt.algorithms.Algorithm algorithm;
    
    public static final int JWT_CREATION = 1;
    public static final int JWT_VERIFICATION = 2;
    
    protected abstract void createAndSetAlgorithm(int mode) throws Exception;
    
    public DMJWT(String issuer, Long expireTime, Date notBefore, JSONObject payloadJSON) throws Exception
    {
        this.issuer = issuer;
        this.issuedAt = new Date(System.currentTimeMillis());
        // Expiry is relative to now in milliseconds. For example, 300000 makes the token valid for
        // five minutes, and a null expireTime fails on unboxing.
        this.expiresAt = new Date(System.currentTimeMillis() + expireTime);
        this.notBefore = notBefore;
        this.payloadJSON = payloadJSON;
        // The builder must exist before setPayload adds claims to it. The algorithm is set last
        // because subclasses read the payload to pick their keys.
        jwtBuilder = create();
        setPayload();
        createAndSetAlgorithm(JWT_CREATION);
    }
    
    public DMJWT(String token) throws Exception
    {
        this.token = token;
        // Decoding does not check the signature. The claims read here stay unverified until
        // verifyToken runs.
        DecodedJWT decodedJWT = decode(token);
        issuer = decodedJWT.getIssuer();
        jwtId = decodedJWT.getId();
        // Only the first audience entry is kept.
        audience = decodedJWT.getAudience() != null ? decodedJWT.getAudience().get(0) : null;
        subject = decodedJWT.getSubject();
        expiresAt = decodedJWT.getExpiresAt();
        issuedAt = decodedJWT.getIssuedAt();
        this.notBefore = decodedJWT.getNotBefore();
        // This JSON holds the registered claims as well as the custom ones, so subclasses can read
        // values such as CustomerID from it.
        String payloadString = StringUtils.newStringUtf8(Base64.decodeBase64(decodedJWT.getPayload()));
        this.payloadJSON = new JSONObject(payloadString);
        createAndSetAlgorithm(JWT_VERIFICATION);
    }
    
    public String createToken()
    {
        SecurityOneLineLogger.log("MDM", "DMJWT Creation", "Going to create DMJWT for issuer : "+this.issuer+" , Subject : "+this.subject+" , JWTId :"+ this.jwtId+" , ExpiredAt :"+this.expiresAt.toString(), Level.INFO);
        return jwtBuilder.withIssuedAt(issuedAt)
                         .withIssuer(issuer)
                         .withAudience(new String[] { audience })
                         .withSubject(subject)
                         .withJWTId(jwtId)
                         .withExpiresAt(expiresAt)
                         .withNotBefore(notBefore)
                         .sign(algorithm);
    }
    
    
    public DecodedJWT verifyToken()
    {
        // Checks the signature and the time claims. An expired token raises TokenExpiredException.
        return require(algorithm).build().verify(token);
    }
    
    private void setPayload()
    {
        for(Object key:payloadJSON.keySet())
        {
            Object value = payloadJSON.get((String)key);
            // Every custom claim is written as a string, so a Long customer ID reads back as a
            // string after decoding.
            this.addPayloadClaim((String)key, String.valueOf(value));
        }
    }
    
    protected JSONObject getPayloadJSON()
    {
        return payloadJSON;
    }
    
    protected void setAlgorithm(com.auth0.jwt.algorithms.Algorithm algorithm)
    {
        this.algorithm = algorithm;
    }
    
    protected void addPayloadClaim(String key, String value)
    {
        jwtBuilder.withClaim(key, value);
    }
    
}
