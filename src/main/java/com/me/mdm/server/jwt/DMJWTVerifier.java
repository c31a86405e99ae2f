package com.me.mdm.server.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is created in order to avoid hard-coding of classes 
 * Now if we can get the issuer String for the JWT token . The Token will be automatically sent to the correct Class
 */
public class DMJWTVerifier {
	Logger logger = Logger.getLogger("MDMEnrollment");
	/**
	 * Add the classes and their corresponding issuer as a string here
	 */
	private static final HashMap<String,String> issuerToClassMap = new HashMap<String,String>() {{
		// Keys must equal the issuer each class writes into its token. Each class needs a public
		// constructor taking the token string.
		put("MEMDMGoogleEnterpriseVerifier","com.me.mdm.server.jwt.GoogleEnterpriseVerificationJWT");
		put("AppleInviteEnrollment","com.me.mdm.server.jwt.MDMEnrollmentJWTToken");
	}};
	
	public DecodedJWT verify(String token) 
	{
		DecodedJWT verifiedToken = null;
		try{
			String issuer = JWT.decode(token).getIssuer();
			// An unknown issuer gives a null class name. Class.forName then fails, the generic
			// catch handles it, and null is returned.
			DMJWT DMJwt = (DMJWT) Class.forName(issuerToClassMap.get(issuer)).getDeclaredConstructor(String.class).newInstance(token);
			verifiedToken = DMJwt.verifyToken();
		}
                catch(com.auth0.jwt.exceptions.TokenExpiredException e)
                {
                    logger.log(Level.SEVERE, "TokenExpiredException occurs in DMJWTVerifier",e);
                    throw e;
                }
		catch (Exception e){
			logger.log(Level.SEVERE, "Exception occurs in DMJWTVerifier",e);
		}
		return verifiedToken;
	}
}
