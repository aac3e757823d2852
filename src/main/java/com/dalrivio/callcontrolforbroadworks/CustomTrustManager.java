/*
 * Checks server certificate chains against a given KeyStore by passing them to the X509 trust
 * managers built from that store. When that check fails, it rebuilds the chain so that each
 * certificate comes before its issuer, and checks again. If reordering leaves the chain unchanged,
 * the leaf certificate is accepted when it is itself an entry in the store. Reordering matches
 * issuer and subject DNs: it first finds a top certificate, then repeatedly finds the certificate
 * that top one issued, filling the new array from the back.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

    /**
     * Built by the factory from the given store; checkServerTrusted casts every element to
     * X509TrustManager, and each one must accept the chain.
     */
    private final TrustManager[] originalTrustManagers;
    /**
     * Kept for the direct alias lookup in validateCert, which skips path building.
     */
    private final KeyStore trustStore;

    public CustomTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStore = keyStore;

        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(keyStore);

        this.originalTrustManagers = tmf.getTrustManagers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificateChain, String authType) throws CertificateException {
        try {
            // The first trust manager that rejects the chain ends the loop and sends control to
            // the reorder fallback.
            for (TrustManager trustManager : originalTrustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(certificateChain, authType);
            }
        } catch (CertificateException e){
            // Not all servers send their cert chain in the correct order, which makes
            // verifying the identity of the server fail. Reorder a broken chain and try again.
            try{
                X509Certificate[] orderedCertificateChain = reorderCertificateChain(certificateChain);
                // Arrays.equals compares element by element. If the order did not change, checking
                // the same chain again would fail the same way and recurse without end.
                if(!Arrays.equals(certificateChain, orderedCertificateChain)){
                    checkServerTrusted(orderedCertificateChain, authType);
                    return;
                }
                ///The server's own cert matches a cert in our trust store (i.e., is a self-signed cert)
                if (validateCert(certificateChain[0])){
                    return;
                }
                // This throw is caught by the catch just below, which prints it; the line after
                // that catch then rethrows the original failure, so callers always see the first
                // exception and never one from the retry.
                throw e;
            }
            catch(Exception e2){
                e2.printStackTrace();
            }
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * KeyStore.getCertificateAlias returns the alias of a matching entry, or null when the
     * certificate is not stored.
     */
    private boolean validateCert(X509Certificate cert) throws KeyStoreException {
        return trustStore.getCertificateAlias(cert) != null;
    }

    /**
     * Attempts to reorder certificate chains: the root cert goes last,
     * followed (backwards) by the certs it signed.
     */
    private X509Certificate[] reorderCertificateChain(X509Certificate[] unorderedCertificateChain){

        // Example: [intermediate, leaf, root] gives root in the last slot, then the intermediate
        // it issued, then the leaf, which is [leaf, intermediate, root]. Slots that the walk never
        // reaches stay null.
        X509Certificate[] orderedCertificateChain = new X509Certificate[unorderedCertificateChain.length];
        List<X509Certificate> unorderedList = Arrays.asList(unorderedCertificateChain);
        int currentIndex = unorderedCertificateChain.length - 1;

        X509Certificate currentCert = findRootCert(unorderedList);
        orderedCertificateChain[currentIndex] = currentCert;

        // findSignedCert runs before the index test, and the loop stops at the first slot or when
        // no issued certificate is found.
        while((currentCert = findSignedCert(currentCert, unorderedList)) != null && currentIndex > 0){
            currentIndex--;
            orderedCertificateChain[currentIndex] = currentCert;
        }
        return orderedCertificateChain;
    }


    ///The root cert is the one whose Signer/Issuer DN is not
    ///in the list of unordered certs, or that signed itself.
    private X509Certificate findRootCert(List<X509Certificate> unorderedList){
        X509Certificate rootCert = null;

        // Returns the first certificate whose issuer matches no subject in the list, or whose
        // first matching signer is itself; returns null if none qualifies.
        for(X509Certificate compareCert1: unorderedList){
            X509Certificate compareCert1Signer = findSigner(compareCert1, unorderedList);
            if(compareCert1Signer == null || compareCert1Signer.equals(compareCert1)){
                rootCert = compareCert1;
                break;
            }
        }
        return rootCert;
    }


    /**
     * Takes the first certificate, other than the one given, whose issuer DN equals the given
     * certificate's subject DN; when several match, later ones are never placed.
     */
    private X509Certificate findSignedCert(X509Certificate rootCert, List<X509Certificate> unorderedList){
        X509Certificate signedCert = null;

        for(X509Certificate compareCert2: unorderedList){
            Principal certSubj = rootCert.getSubjectDN();
            Principal compareCert2Issuer = compareCert2.getIssuerDN();
            if(compareCert2Issuer.equals(certSubj) && !compareCert2.equals(rootCert)){
                signedCert = compareCert2;
                break;
            }
        }
        return signedCert;
    }

    /**
     * Takes the first certificate whose subject DN equals the child's issuer DN; this can be the
     * child itself when it is self-issued.
     */
    private X509Certificate findSigner(X509Certificate child, List<X509Certificate> unorderedList){
        X509Certificate signer = null;

        for(X509Certificate compareCert2: unorderedList){
            Principal certIssuer = child.getIssuerDN();
            Principal compareCert2Subj = compareCert2.getSubjectDN();
            if(compareCert2Subj.equals(certIssuer)){
                signer = compareCert2;
                break;
            }
        }
        return signer;
    }
}
