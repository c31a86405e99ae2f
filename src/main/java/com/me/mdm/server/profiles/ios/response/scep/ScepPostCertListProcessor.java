/*
 * Finds the earliest expiry among identity certificates that a device newly reports after a SCEP
 * profile is installed, and records it for renewal. processCertificates builds three maps from
 * issuer name and serial number to expiry in epoch milliseconds: certificates passed in from the
 * earlier list, identity certificates in the device's current plist, and certificates the database
 * ties to the collection. Keys found in either of the other two maps are dropped from the current
 * map. The smallest remaining expiry is stored only if some certificate is left.
 */
package com.me.mdm.server.profiles.ios.response.scep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.PkiCertRenewalDAO;
import com.adventnet.sym.server.mdm.certificates.scep.IdentityCertificateDBHandler;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScepPostCertListProcessor {
    private ScepPostCertListProcessor() {
    }
    private static final Logger LOGGER = Logger.getLogger("MdmCertificateIntegLogger");

    /**
     * Matching depends on equal keys, so all three sources must yield the same issuer X500Name and
     * serial; serials from the JSON and the database are parsed from decimal strings. A JSON or
     * database failure propagates to the caller, while a bad plist entry is only logged and
     * skipped.
     */
    public static void processCertificates(Long resourceID, NSArray nsarray, long collectionId, JSONArray alreadyAvailableCerts) throws Exception{
        LOGGER.log(Level.INFO,"Processing SCEP Post cert list for Resource: {0} | Collection: {1}", new Object[] {resourceID, collectionId});
        Map<IssuerAndSerialNumber, Long> alreadyAvailableCertificates = getAlreadyAvailableManagedCertificates(alreadyAvailableCerts);
        Map<IssuerAndSerialNumber, Long> newCertificates = getIncomingCertificates(resourceID, nsarray);
        Map<IssuerAndSerialNumber, Long> certsPresentInCollection = getCertsPresentInCollection(collectionId, resourceID);
        
        for (Map.Entry<IssuerAndSerialNumber, Long> alreadyExistingCert : alreadyAvailableCertificates.entrySet()){
            newCertificates.remove(alreadyExistingCert.getKey());
        }

        for (Map.Entry<IssuerAndSerialNumber, Long> certInCollection : certsPresentInCollection.entrySet()) {
            newCertificates.remove(certInCollection.getKey());
        }

        // Example: incoming A expiring at 1000, B at 2000 and C at 1500, with A in the earlier
        // list and C in the collection, leaves only B, so expiry is 2000.
        Long expiry = getFirstExpiringCertTime(newCertificates);

        // Long.MAX_VALUE marks an empty map, so nothing is stored when every reported identity
        // certificate was already known or none was reported.
        if(expiry != Long.MAX_VALUE){
            PkiCertRenewalDAO.addScepFirstExpiringCert(expiry,collectionId, resourceID);
        }
    }

    /**
     * Keeps the smallest value with Math.min, starting from Long.MAX_VALUE, so an empty map
     * returns Long.MAX_VALUE; each value is unboxed and so must be non-null.
     */
    public static Long getFirstExpiringCertTime(Map<IssuerAndSerialNumber,Long> newCertificates) {
        Set<Map.Entry<IssuerAndSerialNumber,Long>> newCertEntries = newCertificates.entrySet();

        Long firstExpiringTime = Long.MAX_VALUE;
        for(Map.Entry<IssuerAndSerialNumber,Long> newCertEntry : newCertEntries){

            Long expiry = newCertEntry.getValue();
            firstExpiringTime = Math.min(firstExpiringTime, expiry);
        }
        return firstExpiringTime;
    }

    /**
     * Maps issuer and serial to expiry for the identity certificates found for the collection;
     * when there are none, the query and the debug logging are both skipped and an empty map is
     * returned.
     */
    private static Map<IssuerAndSerialNumber, Long> getCertsPresentInCollection(long collectionId, long resourceId) throws Exception {

        Map<IssuerAndSerialNumber, Long> certsPresentInCollection = new HashMap<>(); // (<Issuer,Serial> , Long Expiry)

        Set<Long> identityCertsInCollection = IdentityCertificateDBHandler.getIdentityCertsBelongingToCollection(collectionId);

        if (!identityCertsInCollection.isEmpty()) {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CredentialCertificateInfo"));
            selectQuery.addSelectColumn(new Column("CredentialCertificateInfo", "*"));
            selectQuery.setCriteria(new Criteria(new Column("CredentialCertificateInfo", "CERTIFICATE_ID"), identityCertsInCollection.toArray(), 8));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("CredentialCertificateInfo");
                while(iterator.hasNext()){
                    Row certificateRow = (Row) iterator.next();
                    String issuerDN = (String) certificateRow.get("CERTIFICATE_ISSUER_DN");
                    // new BigInteger(String) reads the serial as base 10, so a non-numeric value
                    // throws and aborts the whole call; a duplicate issuer and serial overwrites
                    // the earlier row's entry.
                    String serialNumber = (String) certificateRow.get("CERTIFICATE_SERIAL_NUMBER");
                    Long expiry = (Long) certificateRow.get("CERTIFICATE_NOTAFTER");

                    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(new X500Name(issuerDN), new BigInteger(serialNumber));

                    certsPresentInCollection.put(issuerAndSerialNumber, expiry);
                }
            }

            //debugging
            logCertsPresentInCollection(resourceId, certsPresentInCollection);
        }
        return certsPresentInCollection;
    }

    /**
     * Parses each plist entry whose IsIdentity reads as true and maps its issuer and serial to its
     * notAfter time in epoch milliseconds. Each entry has its own try, so an entry that is not a
     * dictionary, lacks IsIdentity or Data, or holds bad certificate bytes is logged and skipped
     * while the rest are still read.
     */
    private static Map<IssuerAndSerialNumber, Long> getIncomingCertificates(Long resourceID, NSArray nsarray) {
        Map<IssuerAndSerialNumber,Long> incomingCertificates = new HashMap<>(); // (IssuerAndSerialObj, Long Expiry)
        
        for (int i = 0; i < nsarray.count(); ++i){
            try {
                NSDictionary certificateDict = (NSDictionary)nsarray.objectAtIndex(i);
                String isIdentityStr = certificateDict.objectForKey("IsIdentity").toString();
                // Boolean.parseBoolean accepts only "true", ignoring case; any other text treats
                // the entry as non-identity.
                boolean isIdentityCert = Boolean.parseBoolean(isIdentityStr);

                if (isIdentityCert) {
                    String certificateData = ((NSData)certificateDict.objectForKey("Data")).getBase64EncodedData();

                    CertificateFactory x509Factory = CertificateFactory.getInstance("X.509");
                    X509Certificate certificate = (X509Certificate)x509Factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificateData)));

                    // The issuer key comes from the DN's string form, which must parse to the same
                    // X500Name as the IssuerDN strings from the other sources.
                    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(new X500Name(certificate.getIssuerDN().getName()), certificate.getSerialNumber());

                    incomingCertificates.put(issuerAndSerialNumber, certificate.getNotAfter().getTime());
                    LOGGER.log(Level.INFO,"Incoming Certificate: Serial - {0}, Issuer - {1}, Resource: {2}", new Object[] {certificate.getSerialNumber(), certificate.getIssuerDN(), resourceID});
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,e,
                    () -> "Inside processCertificates() CertificateUtils.parseX509Certificate() Exception occurred -> " + " resourceID : "
                             + resourceID);
            }
        }
        return incomingCertificates;
    }

    /**
     * Each JSON object needs Serial as a decimal string, IssuerDN and Expiry; unlike the plist
     * parsing, a missing key or bad value throws out of this method and stops processCertificates.
     */
    private static Map<IssuerAndSerialNumber,Long> getAlreadyAvailableManagedCertificates(JSONArray alreadyAvailableCerts) {
        Map<IssuerAndSerialNumber, Long> identityCerts = new HashMap<>();

        for(int i = 0; i < alreadyAvailableCerts.length(); ++i){

            JSONObject certificateJson = alreadyAvailableCerts.getJSONObject(i);
            String serialNumber = certificateJson.getString("Serial");
            String issuerDN = certificateJson.getString("IssuerDN");
            Long expiry = certificateJson.getLong("Expiry");

            IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(new X500Name(issuerDN), new BigInteger(serialNumber));

            identityCerts.put(issuerAndSerialNumber, expiry);
        }

        return identityCerts;
    }

    /**
     * Each entry is logged in its own try, so one failure does not stop the rest.
     */
    private static void logCertsPresentInCollection(long resourceId, Map<IssuerAndSerialNumber, Long> certsPresentInCollection) {
        for (Map.Entry<IssuerAndSerialNumber, Long> certificate : certsPresentInCollection.entrySet()) {
            try{
                LOGGER.log(Level.INFO,"Certificates present in collection: Serial - {0}, Issuer - {1}, Resource: {2}", new Object[] {certificate.getKey().getCertificateSerialNumber(), certificate.getKey().getName(), resourceId});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception while logging certs present in collection for resource: {0}, Cert: {1}", new Object[] {resourceId, certificate});
            }
        }
    }
}
