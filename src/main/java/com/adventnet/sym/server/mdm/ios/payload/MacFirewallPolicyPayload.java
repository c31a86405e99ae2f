package com.adventnet.sym.server.mdm.ios.payload;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;

/**
 * Payload dictionary specific to MAC Firewall Policy profile
 *
 */
public class MacFirewallPolicyPayload extends IOSPayload {
    
    
    public MacFirewallPolicyPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        // The payload type is fixed here, so callers only supply version, organization, identifier
        // and display name.
        super(payloadVersion, "com.apple.security.firewall", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }
    
    /**
     * Sets the AllowSigned key, letting signed system services bypass the firewall.
     */
    public void setAllowSigned(boolean b){
        this.getPayloadDict().put("AllowSigned", b);
    }
    
    /**
     * Sets the AllowSignedApp key, letting signed applications bypass the firewall.
     */
    public void setAllowedSignedApp(boolean b){
        this.getPayloadDict().put("AllowSignedApp", b);
    }
    
    /**
     * Writes into the given per-application dictionary, not the payload; that entry reaches the
     * profile only once added to the set passed to setApplications.
     */
    public void setApplicationsAllowed(boolean b,NSDictionary nsD){
        nsD.put("Allowed", b);
    }
    public void setApplications(NSSet nsS){
        // Calling again replaces the whole Applications set rather than merging.
        this.getPayloadDict().put("Applications", nsS);
    }
    /**
     * If set to true, the firewall is enabled.
     */
    public void setEnableFirewall(boolean b){
        this.getPayloadDict().put("EnableFirewall", b);
    }
    
    /**
     * Enables firewall logging.
     */
    public void setEnableLogging(boolean b){
        this.getPayloadDict().put("EnableLogging", b);
    }
    
    /**
     * Enables stealth mode.
     */
    public void setEnableStealthMode(boolean b){
        this.getPayloadDict().put("EnableStealthMode", b);
    }
    
    /**
     * Blocks all incoming connections.
     */
    public void setBlockAllIncoming(boolean b){
        this.getPayloadDict().put("BlockAllIncoming", b);
    }
    
    /**
     * Sets the bundle identifier of the application in the given application dictionary.
     * @param bundleId
     */
    public void setApplicationsBundleId(String bundleId, NSDictionary nsD){
        // Like setApplicationsAllowed, this fills a caller-supplied application entry rather than
        // the payload dictionary.
        NSString nsS = new NSString(bundleId);
        nsD.put("BundleID", nsS);
    }
    /**
     * The amount of information to record in the log file.
     * @param loggingOpt
     */
    public void setLoggingOption(String loggingOpt){
        NSString nsS = new NSString(loggingOpt);
        this.getPayloadDict().put("LoggingOption", nsS);
    }
    
}
