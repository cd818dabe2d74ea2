/*
 * Builds a JKS trust store from PEM text. createCertificatesFromPEM scans the text line by line,
 * collects the Base64 body of each certificate block and decodes it as X.509.
 * createTrustStoreFromPEM keeps only the first certificate found, under the alias "dss".
 */
package com.daltetra.common.rpc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class PEMUtils {

    public static KeyStore createTrustStoreFromPEM(String certificatePem) throws Exception {
        List<X509Certificate> certs = createCertificatesFromPEM(certificatePem);
        // Text that starts with a BEGIN line but never reaches an END line yields no certificate
        // and fails here.
        if (certs.size() == 0) {
            throw new IllegalArgumentException("No certificate found in PEM");
        }
        KeyStore keystore = KeyStore.getInstance("JKS");
        // Loading with null creates an empty store, which is required before entries can be added.
        keystore.load(null);
        keystore.setCertificateEntry("dss", certs.get(0));
        return keystore;
    }

    private static List<X509Certificate> createCertificatesFromPEM(String certificatePem) throws Exception {
        List<X509Certificate> ret = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new StringReader(certificatePem))) {
            String line = r.readLine();
            // Empty input (readLine returns null) is rejected, as is text whose first line is not
            // a BEGIN marker, including text with leading blank lines.
            if (line == null || !line.contains("BEGIN CERTIFICATE")) {
                throw new IllegalArgumentException("Bad PEM");
            }
            String currentCert = "";
            while (line != null) {
                if (line.contains("END CERTIFICATE")) {
                    byte[] bytes = Base64.decodeBase64(currentCert);
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    X509Certificate x509Cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(bytes));
                    ret.add(x509Cert);
                    // Cleared so the next block starts from nothing.
                    currentCert = "";
                } else {
                    // Skips BEGIN markers and other dashed lines; every other line is concatenated
                    // without newlines.
                    if (!line.startsWith("----")) {
                        currentCert += line;
                    }
                }

                line = r.readLine();
            }
        }
        return ret;
    }


}
