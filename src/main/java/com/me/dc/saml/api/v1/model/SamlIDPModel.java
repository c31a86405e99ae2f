/*
 * Carries identity provider settings as a bean that Jackson serializes for the SAML endpoints,
 * with id exposed as idpID and nameID exposed as idpNameId. Most setters store values as given.
 * setCertificate also parses the PEM text into a small map of serial number, issuer, common name
 * and formatted expiry date. setNameID stores a JavaScript-encoded form of the name.
 */
package com.me.dc.saml.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SamlIDPModel {
	private String domainName;   
	private String ssoUrl; 
	private boolean signed;
	private String algorithm;
	private boolean enabled;
	private String certificate;
	private Map<String, String> certificateDetails;
    private boolean isTwoFactorEnabled;
    private String nameIDFormat;
    private String nameID;
    private String idpName;
    private boolean isSamlConfigured;
    private long id;
    
    
    public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getSsoUrl() {
		return ssoUrl;
	}
	public void setSsoUrl(String ssoUrl) {
		this.ssoUrl = ssoUrl;
	}
	public boolean isSigned() {
		return signed;
	}
	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	public String getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getCertificate() {
		return certificate;
	}
    public boolean isSamlConfigured() {
        return isSamlConfigured;
    }
    /**
     * Sets isSamlConfigured, a flag kept apart from enabled despite the parameter name.
     */
    public void setSamlConfigured(boolean isEnabled) {
        this.isSamlConfigured = isEnabled;
    }
	/**
	 * Keeps the certificate text exactly as given, PEM markers included, but parses a local copy
	 * with the BEGIN and END markers stripped. Each of the four details is added only when the
	 * parser reports it, so the map can be partial or empty. A null argument throws
	 * NullPointerException at the replace call after the field has already been set to null.
	 */
	public void setCertificate(String certificate) throws Exception {
		this.certificate = certificate;
		certificate = certificate.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
		JSONObject parsedCertificate = CertificateUtils.parseX509Certificate(certificate);
		Map<String, String> certificateDetails = new HashMap<String,String>();
		if(parsedCertificate.has("CERTIFICATE_SERIAL_NUMBER")){
			certificateDetails.put("serialNumber", 
					parsedCertificate.get("CERTIFICATE_SERIAL_NUMBER").toString());
		}
		if(parsedCertificate.has("CERTIFICATE_ISSUER_DN")){
			certificateDetails.put("issuerDetail", 
					parsedCertificate.get("CERTIFICATE_ISSUER_DN").toString());
		}
		if(parsedCertificate.has("CommonName")){
			certificateDetails.put("commonName", 
					parsedCertificate.get("CommonName").toString());
		}
		if(parsedCertificate.has("CERTIFICATE_EXPIRE")){
			// CERTIFICATE_EXPIRE is read as a long and formatted with the current user's time
			// format, so the expiry string depends on which user triggers the call.
			certificateDetails.put("expiryDate",Utils.getTime(parsedCertificate.getLong("CERTIFICATE_EXPIRE"), DMOnPremiseUserHandler.getUserTimeFormat()));
		}
		// Replaces any earlier details map whole rather than merging into it.
		this.setCertificateDetails(certificateDetails);
	}
    
    /**
     * Serialized as idpID while the Java accessor stays getId.
     */
    @JsonProperty("idpID")
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setNameIDFormat(String nameIDFormat) {
    	this.nameIDFormat = nameIDFormat;
    }
    public String getNameIDFormat() {
        return nameIDFormat;
    }
    @JsonProperty("idpNameId")
    public String getNameID() {
        return nameID;
    }
    public void setNameID(String nameID) {
        // The name is encoded for JavaScript when stored, so getNameID returns the encoded form,
        // not the raw value.
        this.nameID = DMIAMEncoder.encodeJavaScript(nameID);
    }
    public String getIdpName() {
        return idpName;
    }
    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }
    public Map<String, String> getCertificateDetails() {
        return certificateDetails;
    }
    public void setCertificateDetails(Map<String, String> certificateDetails) {
        this.certificateDetails = certificateDetails;
    }
    public boolean isTwoFactorEnabled() {
        return isTwoFactorEnabled;
    }
    public void setTwoFactorEnabled(boolean isTwoFactorEnabled) {
        this.isTwoFactorEnabled = isTwoFactorEnabled;
    }
}
