/*
 * Static checks on a licence. verify throws unless the content carries a valid issuer signature,
 * and verifyNode tells whether this host is allowed to run. verify checks that content and
 * signature are present before any cryptographic work, so incomplete input fails with a clear
 * message.
 */
package com.daltetra.dip.license;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class LicenseUtils {
    /**
     * The licence issuer's RSA public key (X.509, base64). The issuer's key is not part of this
     * source tree, so no licence verifies in this build.
     */
    private static final String ISSUER_PUBLIC_KEY = "";

    /**
     * Throws unless the licence carries a SHA256withRSA signature, by the issuer's key, of the
     * JSON form of its content.
     */
    public static void verify(License license) throws GeneralSecurityException {
        // A null licence and a licence without content fail the same way, before the signature is
        // looked at.
        if (license == null || license.content == null) {
            throw new GeneralSecurityException("License has no content");
        }
        if (StringUtils.isBlank(license.signature)) {
            throw new GeneralSecurityException("License is not signed");
        }
        if (ISSUER_PUBLIC_KEY.isEmpty()) {
            throw new GeneralSecurityException("License signature cannot be verified: the issuer key is not available");
        }
        // The key is rebuilt from its X.509 base64 form on every call; nothing is cached between
        // verifications.
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(ISSUER_PUBLIC_KEY))));
        // The signed bytes are Gson's UTF-8 JSON of the content. The field names, their order and
        // Gson's default dropping of null fields must therefore match what the issuer signed.
        // Adding or renaming a Content field changes these bytes.
        sig.update(new Gson().toJson(license.content).getBytes(StandardCharsets.UTF_8));
        if (!sig.verify(Base64.decodeBase64(license.signature))) {
            throw new GeneralSecurityException("License signature is invalid");
        }
    }

    /** True when the licence is not node-locked, or is locked to this host. */
    public static boolean verifyNode(List<String> allowedNodes) throws Exception {
        // An empty list is not treated like null: it matches no host and gives false.
        if (allowedNodes == null) {
            return true;
        }
        // getLocalHost can throw UnknownHostException when the local name does not resolve; the
        // throws Exception clause passes it on.
        InetAddress local = InetAddress.getLocalHost();
        for (String node : allowedNodes) {
            // Null entries are skipped. A match with either the plain or the canonical host name,
            // ignoring case, is enough.
            if (node != null && (node.equalsIgnoreCase(local.getHostName()) || node.equalsIgnoreCase(local.getCanonicalHostName()))) {
                return true;
            }
        }
        return false;
    }
}
