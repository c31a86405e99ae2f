/*
 * Declares the steps of a GPG signature check: load the signature, list its key IDs, get matching
 * public keys, then verify.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils;

import java.util.List;

import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;

public interface GPGSignatureVerifier {
    void loadSignature();
    List<String> fetchRSAKeys();
    JcaPGPPublicKeyRingCollection findPublicKeys(List<String> keyIDs);
    boolean verifySignature(JcaPGPPublicKeyRingCollection publicKeyCollection);
}
