/*
 * Builds and checks short-lived RS256 tokens for a customer's Google enterprise, using the
 * customer's Google service account keys instead of the SCEP root CA files the parent class would
 * load. On creation, the CustomerID claim selects the credential whose private key signs the
 * token. On verification, the token is decoded without checking its signature, and its claims
 * choose the customer and the key ID. The matching public certificate is then fetched from
 * Google's service account metadata endpoint. Any mismatch or failed fetch throws from the
 * constructor, before verifyToken can run.
 */
package com.me.mdm.server.jwt;

import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.me.mdm.googlemgmt.GoogleESAUtil;
import com.me.mdm.googlemgmt.GoogleMgmtContext;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.util.CloudAPIDataPost;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GoogleEnterpriseVerificationJWT extends MDMJWTToken
{   
	/**
	 * Must equal the key that DMJWTVerifier maps to this class, because that map routes incoming
	 * tokens by their iss claim.
	 */
	public final static String ISSUER = "MEMDMGoogleEnterpriseVerifier";
	/**
	 * Milliseconds added to the current time at creation, so a token issued at time t expires at t
	 * + 300000, five minutes later.
	 */
	public final static Long expireTime = 300000L; /* valid for 5 mins */
	public final static Date notBefore = null;
	public final static String JWT_TOKEN = "EnterpriseVerificationToken";
	public final static String SERVICE_ACCOUNT_PRIVATE_KEY_ID = "PrivateKeyID";
	public final static String SERVICE_ACCOUNT_ID = "ServiceAccount";
	private final String publicKeyURI="https://www.googleapis.com/service_accounts/v1/metadata/x509/";
        private Logger logger = Logger.getLogger("MDMBStoreLogger");
	
	public GoogleEnterpriseVerificationJWT(Long customerID, GoogleESAUtil googleESAUtil, GoogleCredential googleCredential) throws Exception 
	{
            // Each of the four entries becomes a string claim. The credential passed in only
            // supplies the two IDs, because createAndSetAlgorithm loads the signing key again from
            // CustomerID.
            super( ISSUER , expireTime , notBefore , new JSONObject().put( SERVICE_ACCOUNT_PRIVATE_KEY_ID , googleCredential.getServiceAccountPrivateKeyId() ).put( SERVICE_ACCOUNT_ID , googleCredential.getServiceAccountId() ).put("ENTERPRISE_ID", googleESAUtil.getEnterpriseId() ).put( "CustomerID" , customerID)  );
	}

	public GoogleEnterpriseVerificationJWT(String token) throws Exception 
	{
		super(token);
	}

	/**
	 * Overrides the parent's certificate-file loading and is called once from the DMJWT
	 * constructor, with the mode telling creation from verification.
	 */
	@Override
	protected void createAndSetAlgorithm(int mode) throws Exception {
		JSONObject payloadJsonObj = getPayloadJSON();
		if(mode == JWT_CREATION){
			// In creation mode the payload still holds the Long passed to the constructor, so
			// getLong reads it directly.
			Long customerID = payloadJsonObj.getLong("CustomerID");
			GoogleESAUtil googleESAUtil = new GoogleESAUtil(customerID, GoogleForWorkSettings.SERVICE_TYPE_AFW);
			GoogleMgmtContext googleMgmtCont = new GoogleMgmtContext(googleESAUtil);
			GoogleCredential gc = googleMgmtCont.getGoogleCredentialInstance();
			RSAPrivateKey privateKey = (RSAPrivateKey)gc.getServiceAccountPrivateKey();
			// Built with only a private key, so this algorithm can sign but cannot verify.
			Algorithm algorithm = Algorithm.RSA256(null,privateKey);
			setAlgorithm(algorithm);
		}else if(mode==JWT_VERIFICATION) {
                    JSONObject payloadJSON =getPayloadJSON();
                    // Claims come from the decoded but not yet verified token, and optString gives
                    // an empty string when the key ID is absent.
                    String privateKeyId = payloadJSON.optString(SERVICE_ACCOUNT_PRIVATE_KEY_ID);
                    Long customerID = payloadJSON.getLong("CustomerID");
                    GoogleESAUtil googleESAUtil = new GoogleESAUtil(customerID, GoogleForWorkSettings.SERVICE_TYPE_AFW);
                    GoogleCredential gc = new GoogleMgmtContext(googleESAUtil).getGoogleCredentialInstance();
                    String serviceAccount = gc.getServiceAccountId();
                    // The account named in the token must equal the account configured for that
                    // customer, so the certificate is only fetched for the customer's own account.
                    if(serviceAccount == null || !serviceAccount.equals(payloadJSON.optString(SERVICE_ACCOUNT_ID)))
                    {
                        throw new SecurityException ("Service account in the token does not match the configured service account.");
                    }
                    // The account ID is appended to the metadata URI, so it must pass the email
                    // check before any request is made.
                    if(!MDMUtil.getInstance().isValidEmail(serviceAccount))
                    {
                        throw new SecurityException ("Invalid email address provided for retrieving the public key.");
                    }
                    String fullURI = publicKeyURI+serviceAccount ;
                    CloudAPIDataPost api = new CloudAPIDataPost();
                    api.getDataFromCloud(fullURI);
                    Integer statusCode = api.status;
                    String response = api.response;
                    // Any other status, or a null body, falls to the else branch and aborts
                    // verification.
                    if (statusCode == 200 && response != null)
                    {
                        JSONObject retrievedPublicCertificate = new JSONObject(response);
                        //when there is no object for specific private key
                        String publicCertificate = retrievedPublicCertificate.optString(privateKeyId);
                        // optString returns an empty string when Google's response has no entry
                        // for this key ID.
                        if(publicCertificate.isEmpty())
                        {
                            throw new Exception ("JWT verification stopped due to receiving an empty public certificate from Google for the specified private key ID");
                        }
                        // The value is a PEM certificate, and only its RSA public key is kept.
                        RSAPublicKey rsaPublicKey = (RSAPublicKey) CertificateUtil.getInstance().getX509FromPemString(publicCertificate).getPublicKey();
                        // Built with only a public key, which is enough for verifyToken but cannot
                        // sign.
                        com.auth0.jwt.algorithms.Algorithm algorithm = Algorithm.RSA256(rsaPublicKey, null);
                        setAlgorithm(algorithm);
                    }
                    else
                    {
                        logger.log(Level.INFO,"[GoogleEnterpriseVerificationJWT] Failed to obtain public key from Google. Status Code: {0}, Response: {1}: " , new Object[]{statusCode, response});
                        throw new Exception ("JWT verification stopped due to an error in retrieving the public key from Google");
                    }
        }
	}

}
