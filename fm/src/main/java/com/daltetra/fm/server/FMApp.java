/*
 * Static entry points of the FM server for configuration and bundled resources. They set up the
 * base folders and proxy authenticator from environment variables, read the current settings
 * through the Spring settings DAO, load per-cloud image settings and static data, and publish the
 * development agent zip. Most failures in these lookups are rethrown wrapped in Error instead of
 * returned. getDevAgentCode and streamDevAgentCode compute the same fingerprint of the zip, so a
 * client first obtains the hash and then asks for the file with it.
 */
package com.daltetra.fm.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.CloudStaticData;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.server.settings.SettingsDAO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class FMApp extends DKUApp {

    /**
     * Read once when the class loads; an unset variable gives false, and "true" in any casing
     * gives true.
     */
    public static final boolean ENABLE_CLOUD_SIMULATOR = "true".equalsIgnoreCase(System.getenv("DKU_CLOUD_SIMULATOR"));
    
    public static void autoconfigure() {
        String dipHome = System.getenv("DIP_HOME");
        String installDir = System.getenv("DKUINSTALLDIR");
        // Nothing is configured unless both variables are set. The authenticator receives a
        // supplier, so proxy settings are read again on each use instead of being captured now.
        if (dipHome != null && installDir != null) {
            DKUApp.setBaseFolder(dipHome, installDir);
            ProxyUtils.registerProxyAuthenticator(() -> getFMSettingsUnsafe().proxySettings);
        }
    }

    public static FMSettings getFMSettingsUnsafe() {
        try {
            // A missing settings record gives default FMSettings, and any failure in the lookup
            // becomes an Error.
            FMSettings ret = SpringUtils.<SettingsDAO>getBean(SettingsDAO.class).getUnsafeAutoTXN(); 
            if (ret != null) {
                return ret;
            } else {
                return new FMSettings();
            }
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Instance forms of the static accessors, for the beans that get FMApp injected.
     */
    public FMSettings getFMSettings() {
        return getFMSettingsUnsafe();
    }

    public String getProperty_IM(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    /**
     * Calls to the cloud APIs go through the proxy of the settings when one is set.
     */
    public static boolean isCloudProxyEnabled() {
        return getFMSettingsUnsafe().proxySettings.hasProxy();
    }

    /**
     * Uses the settings passed in instead of loading the current ones.
     */
    public boolean isCloudProxyEnabledWrapper(FMSettings settings) {
        return settings.proxySettings.hasProxy();
    }

    /**
     * Set "dku.fm.disableSSLVerification" to true to accept any certificate on proxied cloud calls.
     */
    public boolean isSSLVerificationDisabled() {
        return Boolean.parseBoolean(getProperty("dku.fm.disableSSLVerification", "false"));
    }

    public static InstanceImagesSettings getInstanceImagesSettings(Cloud cloud) {
        try {
            return InstanceImagesSettingsRepository.of(cloud).getAll();
        } catch (Exception e) {
            throw new Error(e);
        }
    }
    
    public static CloudStaticData getCloudStaticData(Cloud cloud) {
        try {
            // A user resource file with the cloud's static data name takes precedence over the
            // bundled resource file of the same name.
            if (getUserResourceFile(cloud.staticDataFilename).isFile()) {
                return JSON.parseFile(getUserResourceFile(cloud.staticDataFilename), CloudStaticData.class);
            } else {
                return JSON.parseFile(getResourceFile(cloud.staticDataFilename), CloudStaticData.class);
            }
        } catch (Exception e) {
            throw new Error(e);
        }
    }
    
    public static class DevAgentBundle {
        public boolean exists;
        public String hash;
    }

    public static DevAgentBundle getDevAgentCode() {
        File libAgentDevFolder = getFile("lib", "agent", "dev");
        File agentZip = new File(libAgentDevFolder, "dataikufmagent.zip");
        if (agentZip.exists() && agentZip.isFile()) {
            DevAgentBundle ret = new DevAgentBundle();
            ret.exists = true;
            // The hash covers name, size and modification time, not the contents: the string
            // "dataikufmagent.zip/1024/<mtime>" is hashed for a 1024-byte zip, so any rewrite that
            // changes size or time changes it. With no zip, exists is false and hash is null.
            ret.hash = DKUtils.md5Base64(agentZip.getName() + "/" + agentZip.length() + "/" + agentZip.lastModified());
            return ret;
        } else {
            return new DevAgentBundle();            
        }
    }

    public static void streamDevAgentCode(String hash, HttpServletResponse resp) throws IOException {
        try {
            File libAgentDevFolder = getFile("lib", "agent", "dev");
            File agentZip = new File(libAgentDevFolder, "dataikufmagent.zip");
            if (agentZip.exists() && agentZip.isFile()) {
                String fileHash = DKUtils.md5Base64(agentZip.getName() + "/" + agentZip.length() + "/" + agentZip.lastModified());
                // The hash must match what getDevAgentCode would return now, so a hash taken
                // before the zip changed is refused, and a null hash never matches.
                if (StringUtils.equals(hash, fileHash)) {
                    resp.setContentType("application/zip");
                    resp.setHeader("Content-Disposition", "inline; filename=\"dataikufmagent.zip\"");
                    resp.setStatus(HttpServletResponse.SC_OK);
                    
                    // Closing the buffered stream flushes it and closes the response output
                    // stream, and the file stream is closed as well.
                    try (    
                            BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
                            FileInputStream input = new FileInputStream(agentZip);
                        ) {
                        IOUtils.copy(input, bos);
                    }
                } else {
                    throw new IllegalArgumentException("Hash mismatch");
                }
            } else {
                throw new IllegalArgumentException("No dev bundle to send");
            }

        } catch (Exception e) {
            // A hash mismatch, a missing zip and I/O errors all end here as a 404 with the message
            // chain written to the body.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("Can't send bundle: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }
}
