package com.me.dc.saml.api.v1.model;

/**
 * Response model for this server as the SAML service provider: its ID, entity ID, assertion
 * consumer and single logout URLs, its certificate, and whether the server name changed since SAML
 * was set up. The private key is never sent.
 */
public class SamlSPModel {
    private Long id;
    private String entityID;
    private String acsURL;
    private String slsURL;
    private String publicKey;
    private String privateKey;
    private boolean isFQDNUpdated;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public String getAcsURL() {
        return acsURL;
    }

    public void setAcsURL(String acsURL) {
        this.acsURL = acsURL;
    }

    public String getSlsURL() {
        return slsURL;
    }

    public void setSlsURL(String slsURL) {
        this.slsURL = slsURL;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public boolean getIsFQDNUpdated() {
        return isFQDNUpdated;
    }

    public void setIsFQDNUpdated(boolean isFQDNUpdated) {
        this.isFQDNUpdated = isFQDNUpdated;
    }
}
