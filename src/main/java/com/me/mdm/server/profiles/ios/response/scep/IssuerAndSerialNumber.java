/*
 * Pairs a certificate issuer's X.500 name with its serial number, turning the BigInteger serial
 * into an ASN.1 INTEGER once in the constructor so both getters return ready ASN.1 values.
 */
package com.me.mdm.server.profiles.ios.response.scep;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {

    private final X500Name issuer;
    private final ASN1Integer serialNumber;

    public IssuerAndSerialNumber(X500Name issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = new ASN1Integer(serialNumber);
    }

    public X500Name getName() {
        return issuer;
    }

    public ASN1Integer getSerialNumber() {
        return serialNumber;
    }
}
