/*
 * Turns a service-account key setting into Google credentials for three auth libraries: the older
 * api-client GoogleCredential, the newer google-auth GoogleCredentials, and a legacy shaded copy
 * of google-auth. Every builder resolves the setting in the same order. A blank value uses the
 * application default credentials. Text wrapped in braces is parsed as an inline JSON key. A path
 * ending in ".json" is read from disk. Anything else throws a RuntimeException. The v1 builder
 * rejects keys without a service account id. The v2 builder accepts only service-account
 * credentials and scopes them to cloud-platform. The legacy builder leaves scoping to its caller.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dss.shadelib.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.util.Utils;
import com.daltetra.dss.shadelib.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelib.com.google.auth.oauth2.ServiceAccountCredentials;
import com.daltetra.fm.model.db.Tenant;
import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class takes care of building google credential object, either with the new API
 * (com.google.auth.oauth2)
 * or with the older API (com.google.api.client.googleapis)
 */
public class GoogleCredentialBuilder {

    /** Json Private Key File Pattern. */
    private static final Pattern JSON_PRIVATE_KEY_FILE_PATTERN =
        Pattern.compile(".*\\.json", Pattern.CASE_INSENSITIVE);

    /**
     * Only checks the shape after trimming, without parsing. For example, "  {...}  " is true and
     * "/keys/a.json" is false. Because this check runs before the path check, inline JSON is never
     * mistaken for a file name.
     */
    public static boolean isJson(String str) {
        String trimmed = str.trim();
        return (trimmed.startsWith("{") && trimmed.endsWith("}"));
    }
    
    // ----------------------------------------------------------------------------------------------------------------
    
    /**
     * Build a google credential in an older version of the API
     */
    public GoogleCredential build_v1(Tenant tenant) {
        String secretKey = tenant.getGcpServiceAccountKey();
        
        // A blank key means no explicit key, so the environment's application default credentials
        // are used.
        if (StringUtils.isBlank(secretKey)) {
            try {
                return buildFromEnvironment_v1();
            } catch (IOException e) {
                throw new RuntimeException("Unable to extract private key from supplied JSON string.", e);
            }
        } else if (isJson(secretKey)) {
            try {
                // The inline key text is read as UTF-8 bytes.
                return buildFromJson_v1(new ByteArrayInputStream(secretKey.getBytes(Charsets.UTF_8)));
            } catch (IOException e) {
                throw new RuntimeException("Unable to extract private key from supplied JSON string.", e);
            }
        } else if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretKey).matches()) {
            try {
                // The inner try-with-resources closes the file once parsing returns or fails. The
                // outer try turns any IOException, including a missing file, into a
                // RuntimeException.
                try (FileInputStream stream = new FileInputStream(secretKey)) {
                    return buildFromJson_v1(stream);
                }            
            } catch (IOException e) {
                throw new RuntimeException("Unable to extract private key from supplied JSON file.", e);
            }
        }
        // Reached only for a non-blank value that is neither brace-wrapped nor a path ending in
        // ".json".
        throw new RuntimeException("Invalid secret key file path. Only .json and .p12 files are accepted.");
    }
    
    /**
     * Same resolution order as build_v1, returning google-auth credentials. Inline and file keys
     * come back already scoped to cloud-platform; the application default path does not add a
     * scope.
     */
    public GoogleCredentials build_v2(Tenant tenant) {
        String secretKey = tenant.getGcpServiceAccountKey();
        
        if (StringUtils.isBlank(secretKey)) {
            try {
                return buildFromEnvironment_v2();
            } catch (IOException e) {
                throw new RuntimeException("Unable to extract private key from supplied JSON string.", e);
            }
        } else if (isJson(secretKey)) {
            try {
                return buildFromJson_v2(new ByteArrayInputStream(secretKey.getBytes(Charsets.UTF_8)));
            } catch (IOException e) {
                throw new RuntimeException("Unable to extract private key from supplied JSON string.", e);
            }
        } else if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretKey).matches()) {
            try {
                try (FileInputStream stream = new FileInputStream(secretKey)) {
                    return buildFromJson_v2(stream);
                }            
            } catch (IOException e) {
                throw new RuntimeException("Unable to extract private key from supplied JSON file.", e);
            }
        }
        throw new RuntimeException("Invalid secret key file path. Only .json and .p12 files are accepted.");
    }

    /**
     * Same resolution for a key or key path, with the GCP library the cloud services use (legacy shade).
     * The caller scopes the result.
     */
    public com.daltetra.fm.legacy.shadelibgcp.com.google.auth.oauth2.GoogleCredentials build(String gcpServiceAccountKeyOrKeyPath) {
        // An IOException from any of the three branches is wrapped in the same RuntimeException.
        try {
            if (StringUtils.isBlank(gcpServiceAccountKeyOrKeyPath)) {
                return com.daltetra.fm.legacy.shadelibgcp.com.google.auth.oauth2.GoogleCredentials.getApplicationDefault();
            } else if (isJson(gcpServiceAccountKeyOrKeyPath)) {
                return com.daltetra.fm.legacy.shadelibgcp.com.google.auth.oauth2.ServiceAccountCredentials
                        .fromStream(new ByteArrayInputStream(gcpServiceAccountKeyOrKeyPath.getBytes(Charsets.UTF_8)));
            } else if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(gcpServiceAccountKeyOrKeyPath).matches()) {
                try (FileInputStream stream = new FileInputStream(gcpServiceAccountKeyOrKeyPath)) {
                    return com.daltetra.fm.legacy.shadelibgcp.com.google.auth.oauth2.ServiceAccountCredentials.fromStream(stream);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to extract private key from supplied JSON key.", e);
        }
        // Reached when the value is non-blank but neither inline JSON nor a ".json" path.
        throw new RuntimeException("Invalid secret key file path. Only .json files are accepted.");
    }

    public GoogleCredential buildFromJson_v1(InputStream stream) throws IOException {
        GoogleCredential credential = GoogleCredential.fromStream(stream);
        // A credential file that parses but carries no service account id is rejected. Key files
        // from other account types therefore fail here instead of at first use.
        if (credential.getServiceAccountId() == null) {
            throw new RuntimeException("Invalid private key. This is not a service account key or the 'client_email' field is missing.");
        }
        
        return credential;
    }

    private GoogleCredential buildFromEnvironment_v1() throws IOException {
        // The library's default HTTP transport and JSON factory are used.
        return GoogleCredential.getApplicationDefault(Utils.getDefaultTransport(), Utils.getDefaultJsonFactory());
    }
    
    private GoogleCredentials buildFromJson_v2(InputStream stream) throws IOException {
        GoogleCredentials credential = GoogleCredentials.fromStream(stream);
        // google-auth returns a different credentials subclass for other key types, so anything
        // other than ServiceAccountCredentials is rejected. The credentials are included in the
        // exception message.
        if (!(credential instanceof ServiceAccountCredentials)) {
            throw new RuntimeException("Invalid private key. This is not a service account key (credentials="+credential+")");
        }
        
        // createScoped returns a new credentials object, so the result has to be reassigned; the
        // unscoped one is discarded.
        credential = credential.createScoped(new String[] {"https://www.googleapis.com/auth/cloud-platform"});
        return credential;
    }
    
    private GoogleCredentials buildFromEnvironment_v2() throws IOException {
        // The application default credentials are returned without adding a scope.
        return GoogleCredentials.getApplicationDefault();
    }
}
