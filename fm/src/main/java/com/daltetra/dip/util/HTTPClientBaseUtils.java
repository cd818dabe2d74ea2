/*
 * Builds form-encoded POST requests, picks a file name for a download from an HTTP response and
 * its URL, reads Basic or Bearer credentials from an incoming Authorization header, and streams a
 * file back as a zip attachment. All helpers are static and share no state. The three-argument
 * getFileName relies on the one-argument getFileName and the content-type and chunk helpers, tried
 * in a fixed fallback order.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HTTPClientBaseUtils {   
    
    /**
     * Create it through newFormEncodedPost, which sets post. Call with() for every field first:
     * get() encodes only the pairs present at that moment into the entity.
     */
    public static class FormEncodedPostHelper {
        HttpPost post;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        
        /**
         * Returns this so calls chain. For example,
         * newFormEncodedPost(u).with("a","1").with("b","2").get() sends a=1&b=2. A repeated name
         * is kept as a separate pair.
         */
        public FormEncodedPostHelper with(String name, String value) {
            pairs.add(new BasicNameValuePair(name, value));
            return this;
        }
        
        public HttpPost get() {
            try {
                // The checked UnsupportedEncodingException is rethrown as an Error, so callers of
                // get() need no throws clause.
                post.setEntity(new UrlEncodedFormEntity(pairs, "utf8"));
            } catch (UnsupportedEncodingException e) {
                throw new Error("The impossible happened", e);
            }
            return post;
        }
    }
    
    public static FormEncodedPostHelper newFormEncodedPost(String uri) {
        FormEncodedPostHelper ret = new FormEncodedPostHelper();
        ret.post = new HttpPost(uri);
        return ret;
    }
    
    /**
     * Retrieves the file name from the given content-disposition headers value.
     *
     * @param pContentDisposition The content-disposition headers value.
     *
     * @return the file name
     */
    public static String getFileName(String pContentDisposition) {
        String fileName = null;
        if (pContentDisposition != null) {
            ParameterParser parser = new ParameterParser();
            parser.setLowerCaseNames(true);
            // Names are lower-cased, so FileName and filename both match. For example, attachment;
            // FileName="a b.txt" yields "a b.txt" after trimming. The result is null when the
            // header is null or has no filename parameter.
            Map<String, String> params = parser.parse(pContentDisposition, ';');
            if (params.containsKey("filename")) {
                fileName = params.get("filename");
                if (fileName != null) {
                    fileName = fileName.trim();
                } else {
                    // Even if there is no value, the parameter is present,
                    // so we return an empty file name rather than no file
                    // name.
                    fileName = "";
                }
            }
        }
        return fileName;
    }
    
    public static String getFileName(String url, HttpResponse resp, boolean preferLastChunk) {
        Header header = resp.getLastHeader("Content-Disposition");
        if (header != null) {
            String attachmentName = HTTPClientBaseUtils.getFileName(header.getValue());
            if (!StringUtils.isBlank(attachmentName)) {
                return attachmentName;
            }
        }
        Header ctHeader = resp.getLastHeader("Content-Type");
        if ((!preferLastChunk) && (ctHeader != null)) {
            // Unless asked to prefer the last chunk of the URL, try the content-type first
            String ctHeaderValue = ctHeader.getValue();
            String name = makeFileNameFromContentType(ctHeaderValue);
            if (name != null) {
                return name;
            }
        }
        
        String [] chunks = url.split("/");
        if (chunks.length > 1) {
            String lastChunk = chunks[chunks.length - 1];
            if (preferLastChunk || lastChunk.contains(".")) {
                // Looks like a file name
                return makeFileNameFromChunk(lastChunk);
            }
        }
        if (preferLastChunk && (ctHeader != null)) {
            // No usable last chunk, fall back on the content-type
            String ctHeaderValue = ctHeader.getValue();
            String name = makeFileNameFromContentType(ctHeaderValue);
            if (name != null) {
                return name;
            }
        }
        
        // We're really desperate :/
        return "out.dat";
    }

    /**
     * Only these three exact values map to a name. A value with parameters, such as
     * "application/zip; charset=x", returns null.
     */
    private static String makeFileNameFromContentType(String contentType) {
        if ("application/x-zip-compressed".equalsIgnoreCase(contentType)) {
            return "out.zip";
        }
        if ("application/zip".equalsIgnoreCase(contentType)) {
            return "out.zip";
        }
        if ("application/x-gzip".equalsIgnoreCase(contentType)) {
            return "out.gz";
        }
        return null;
    }
    
    /**
     * The query string is removed first, then every character other than a letter, digit, hyphen,
     * underscore or dot becomes an underscore. For example, "my report(1).zip?v=2" becomes
     * "my_report_1_.zip".
     */
    public static String makeFileNameFromChunk(String chunk) {
        // Make sure to remove all the weird stuff in the file to have a nice filename in outputs
        return chunk.replaceAll("\\?.*$", "").replaceAll("[^A-Za-z0-9\\-_\\.]", "_");
    }

    public static class LoginPassword {
        public String login;
        public String password;

        public LoginPassword() {
            
        }
        
        public LoginPassword(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    /**
     * Returns null when the header is absent or does not start with "Basic". Otherwise the rest is
     * trimmed, base64-decoded as UTF-8 and split at the first colon, so "user:pa:ss" gives login
     * "user" and password "pa:ss". A missing colon or any decoding error ends in
     * DKUSecurityException.
     */
    public static LoginPassword decodeAuth(HttpServletRequest req) throws DKUSecurityException {
        final String authorizationHeader = req.getHeader("Authorization");
        if ((authorizationHeader != null)
                && (authorizationHeader.startsWith("Basic"))) {

            final String b64 = authorizationHeader.substring("Basic".length()).trim();
            
            try {
                final String credentials = new String(Base64.decodeBase64(b64), "utf8");
                
                if (!credentials.contains(":")) {
                    throw new DKUSecurityException("Malformed Authentication header");
                } else {
                    final String[] chunks = credentials.split(":", 2);
                    return new LoginPassword(chunks[0], chunks[1]);
                }
            } catch (Exception e) {
                throw new DKUSecurityException("Malformed Authentication header", e);
            }
        } else {
            return null;
        }
    }

    /**
     * The prefix must be exactly "Bearer " with its trailing space. The trimmed token is returned,
     * otherwise null.
     */
    public static String decodeBearerAuth(HttpServletRequest req) {
        final String authorizationHeader = req.getHeader("Authorization");
        if ((authorizationHeader != null)
                && (authorizationHeader.startsWith("Bearer "))) {
            return authorizationHeader.substring("Bearer ".length()).trim();
        }
        return null;
    }

    /**
     * Status and headers are set before any body byte is written, because they cannot change once
     * the response is committed. Content-Length is the file size. try-with-resources closes only
     * the file stream, not the response stream.
     */
    public static void sendArchiveDownload(File f, HttpServletResponse resp) throws IOException {
        resp.setStatus(200);
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachement;filename=\"" + f.getName() + "\"");
        resp.setHeader("Content-Length", ""+f.length());
        
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            IOUtils.copy(bis, resp.getOutputStream());            
        }
    }

    /**
     * Protected, so only subclasses and this package can create instances.
     */
    protected HTTPClientBaseUtils() {

    }

    private static Logger logger = Logger.getLogger("dip.http.utils");
}
