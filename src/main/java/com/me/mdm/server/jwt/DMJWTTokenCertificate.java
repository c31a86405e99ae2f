package com.me.mdm.server.jwt;

import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.auth0.jwt.algorithms.Algorithm;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.json.JSONObject;

/**
 * This class extends DMJWT class to use the RSA256 algorithm for signing the tokens 
 * 
 * Creates the RSA256 algorithm key using the private key , public key 
 * These two keys are obtained from the certificate and the private key paths
 *  
 * Also the token signing is done with certificate based RSA algorithm
 *  
 */
public abstract class DMJWTTokenCertificate extends DMJWT
{
    private String certificatePath;
    private String privateKeyPath;

    DMJWTTokenCertificate(String issuer, Long expireTime, Date notBefore, JSONObject payloadJSON)
            throws Exception
    {
        super(issuer, expireTime, notBefore, payloadJSON);
    }
    
    DMJWTTokenCertificate(String token) throws Exception
    {
        super(token);
    }

    protected abstract String setCertificatePath(JSONObject payloadJSONObject);
    protected abstract String setPrivateKeyPath(JSONObject payloadJSONObject);

    /**
     * Both paths come from the payload, so in verification mode they depend on claims that have
     * not yet been verified. Both files are read in both modes.
     */
    @Override
    protected void createAndSetAlgorithm(int mode) throws Exception
    {
        JSONObject tenantJSON = getPayloadJSON();
        certificatePath = this.setCertificatePath(tenantJSON);
        privateKeyPath = this.setPrivateKeyPath(tenantJSON);
        
        try (InputStream certificateStream = ApiFactoryProvider.getFileAccessAPI().readFile(certificatePath);
             InputStream privateStream = ApiFactoryProvider.getFileAccessAPI().readFile(privateKeyPath))
        {
            RSAPrivateKey privateKey = (RSAPrivateKey) CertificateUtil.convertInputStreamToRsaPrivateKey(privateStream);
            // The public key is taken from the first certificate of the chain only.
            Certificate scepRootCertificate = CertificateUtil.convertInputStreamToX509CertificateChain(certificateStream)[0];
            RSAPublicKey publicKey = (RSAPublicKey) scepRootCertificate.getPublicKey();
            // Built with both keys whatever the mode, so one instance can both sign and verify.
            Algorithm algorithm = Algorithm.RSA256(publicKey, privateKey);
            setAlgorithm(algorithm);
        }
    }
    
}
