/*
 * Holds process-wide static configuration: the base and install folders, properties from
 * config/dip.properties under the base folder, values from install.ini, identifiers derived from
 * them, and security flags. setBaseFolder or configureNoConfig must run first, because the folder
 * getters throw an Error while a folder is unset. Properties and the ini are reloaded lazily
 * whenever the file's modification time differs from the cached one. Install id, node id, node
 * type, hostname and license instance id are computed once and then cached. Property access is
 * synchronized on the class, as is the one-time creation of the application-string file.
 */
package com.daltetra.dip;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Ini;

/**
 * Machinery to determine the instance parameters and instance id
 */
public abstract class DKUApp {
    protected static Logger logger = Logger.getLogger(DKUApp.class);

    /**
     * True after configureNoConfig. loadProperties then never reads dip.properties and only makes
     * sure params is non-null.
     */
    private static boolean runsWithoutConfig = false;
    /**
     * volatile so the double-checked locking in getDaltetraApplicationStringF only publishes the
     * file once it has been set.
     */
    private static volatile File daltetraApplicationStringF;
    /**
     * Boxed and unset until setSecurityFlags runs; the matching getters unbox them, so
     * setSecurityFlags must be called before any of them.
     */
    private static Boolean hideLogs_;
    private static Boolean hideErrorStacks_;
    private static Boolean secureCookies_;
    private static Boolean sameSiteNoneCookies_;

    /**
     * Reads dip.properties right away, so a missing or unreadable file fails here with a
     * RuntimeException rather than at the first property access.
     */
    public static void setBaseFolder(String baseFolder, String installFolder) {
        baseFolderF = new File(baseFolder);
        installFolderF = new File(installFolder);
        runsWithoutConfig = false;
        loadProperties();
    }

    /**
     * Sets the folders without reading any file; properties then come only from setForcedParams or
     * an empty Params.
     */
    public static void configureNoConfig(String baseFolder, String installFolder) {
        baseFolderF = new File(baseFolder);
        installFolderF = new File(installFolder);
        runsWithoutConfig = true;
    }

    public static boolean isConfigured() {
        return baseFolderF != null;
    }

    /**
     * Fetches a resource from the "resources" folder of the installation directory
     */
    public static File getResourceFile(String path) {
        return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), path);
    }

    public static File getResourceFile(String... chunks) {
        return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), chunks);
    }

    public static File getUserResourceFile(String... chunks) {
        return DKUFileUtils.getWithin(new File(getBaseFolder(), "resources"), chunks);
    }

    /**
     * Modification time of dip.properties when it was last loaded; -1 is never a real file time,
     * so the next access reloads.
     */
    static long paramsTS = -1;

    /**
     * Forces the next property access to reload the file even if its modification time is
     * unchanged.
     */
    public static void touchProperties() {
        paramsTS = -1;
    }

    /**
     * With runsWithoutConfig these params are kept. Otherwise they are replaced at the next load
     * where the file time differs from paramsTS, or after touchProperties.
     */
    public static synchronized void setForcedParams(Params p) {
        params = p;
    }

    private static void loadProperties() {
        if (runsWithoutConfig) {
            if (params == null) {
                params = new Params();
            }
            return;
        }
        try {
            File f = new File(baseFolderF, "config/dip.properties");
            if (!f.exists()) {
                throw new RuntimeException("DIP properties config file does not exist");
            }
            // Reloads only when the file time has changed, and adds dip.home, set to the absolute
            // base folder path, to the loaded values.
            if (f.lastModified() != paramsTS) {
                Properties config = new Properties();
                FileInputStream fis = new FileInputStream(f);
                config.load(fis);
                fis.close();
                params = new Params(Maps.fromProperties(config));
                params.add("dip.home", baseFolderF.getAbsolutePath());
                paramsTS = f.lastModified();
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load DIP properties", e);
        }
    }

    public static boolean debugEnabled() {
        String val = System.getenv("DKU_DEBUG_MODE");
        // Only the value debug, in any letter case, turns it on; an unset variable or any other
        // value means false.
        if (val != null && val.toLowerCase().equals("debug")) {
            return true;
        }
        return false;
    }

    public static String getBaseFolder() {
        if (baseFolderF == null) {
            throw new Error("DIP configuration not initialized, look for previous error");
        }
        return baseFolderF.getAbsolutePath();
    }

    public static File getBaseFolderF() {
        if (baseFolderF == null) {
            throw new Error("DIP configuration not initialized, look for previous error");
        }
        assert baseFolderF != null;
        return baseFolderF;
    }

    public static String getInstallFolder() {
        if (installFolderF == null) {
            throw new Error("DIP installation not initialized, look for previous error");
        }
        return installFolderF.getAbsolutePath();
    }

    public static File getInstallFolderF() {
        if (installFolderF == null) {
            throw new Error("DIP installation not initialized, look for previous error");
        }
        assert installFolderF != null;
        return installFolderF;
    }

    public static boolean exists(String path) {
        return DKUFileUtils.exists(getBaseFolderF(), path);
    }

    public static File getFile(String path) {
        return DKUFileUtils.getWithin(getBaseFolderF(), path);
    }

    public static File getFile(String... pathChunks) {
        return DKUFileUtils.getWithin(getBaseFolderF(), pathChunks);
    }

    public static File getFile(File base, String... pathChunks) {
        return DKUFileUtils.getWithin(base, pathChunks);
    }

    public static File getInstallFile(String... pathChunks) {
        return DKUFileUtils.getWithin(new File(getInstallFolder()), pathChunks);
    }

    public static String getRelativePath(File f) throws IOException {
        // Removes the first occurrence of the canonical base path from the canonical path of f.
        // For example, base /data/dss and file /data/dss/config/x give /config/x; a path that does
        // not contain the base path comes back unchanged.
        return StringUtils.replaceOnce(f.getCanonicalPath(), getBaseFolderF().getCanonicalPath(), "");
    }

    /**
     * Checks the base folder first, then reloads if the file changed, so callers get params that
     * match the current file.
     */
    public static synchronized Params getParams() {
        if (baseFolderF == null) {
            throw new Error("DIP configuration not initialized, look for previous error");
        }
        loadProperties();
        return params;
    }

    public static synchronized String getMandatoryProperty(String key) {
        loadProperties();
        return params.getNonEmptyMandParam(key);
    }

    public static synchronized String getProperty(String key, String defaultValue) {
        loadProperties();
        return params.getParam(key, defaultValue);
    }

    public static synchronized int getProperty(String key, int defaultValue) {
        // The default is turned into a string and parsed back: an absent key with default 5
        // returns 5, while a stored value that is not an integer throws NumberFormatException.
        return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
    }

    @UIModel
    public static class DSSVersion {
        public String conf_version;
        public String product_version;
        String product_commitid;
    }

    public static DSSVersion getDSSVersion() {
        try {
            // A missing or unparsable dss-version.json gives a version object whose
            // product_version is Unknown and whose other fields are null.
            return JSON.parseFile(getDSSVersionF(), DSSVersion.class);
        } catch (IOException e) {
            DSSVersion ret = new DSSVersion();
            ret.product_version = "Unknown";
            return ret;
        }
    }

    public static File getDSSVersionF() {
        return DKUApp.getFile("dss-version.json");
    }
    public static File getDaltetraApplicationStringF() throws IOException {
        // Double-checked locking: once the field is set, the volatile read skips the lock, and the
        // second check stops two threads from both creating the file.
        if (daltetraApplicationStringF == null) {
            synchronized (DKUApp.class) {
                if (daltetraApplicationStringF == null) {
                    String applicationString = getDaltetraApplicationString();
                    // A folder under tmp/application-version named by the hex MD5 digest of the
                    // application string, so each distinct string gets its own folder.
                    File versionFolder = DKUApp.getFile("tmp", "application-version",DigestUtils.md5Hex(applicationString));
                    File appStrF = DKUApp.getFile(versionFolder, "daltetra-app-str.txt");
                    if (!appStrF.exists()) {
                        // The content is written to a uniquely named file first and then renamed,
                        // so the target never appears half-written.
                        final File tmpFile = DKUApp.getFile(versionFolder, UUID.randomUUID().toString());
                        DKUFileUtils.writeFileUTF8(tmpFile, applicationString, true);

                        if (!tmpFile.renameTo(appStrF)) {
                            // The rename failed but the target exists, so another writer created
                            // it first; the temporary copy is removed and the existing file is
                            // used.
                            if (appStrF.exists()) {
                                if (!tmpFile.delete()) {
                                    logger.warn("Unable to delete temporary file " + tmpFile.getAbsolutePath());
                                }
                            } else {
                                throw new IOException("Unable to rename temporary file into " + appStrF.getName());
                            }
                        }
                    }
                    daltetraApplicationStringF = appStrF;
                }
            }
        }
        return daltetraApplicationStringF;
    }

    public static String getDaltetraApplicationString() {
        return "daltetra_dss";
    }

    public static boolean isDaltetraCloud() {
        // Marker files under /etc decide these modes, and only a regular file counts.
        return new File("/etc/daltetra-cloud").isFile();
    }

    public static boolean isCloudStacks() {
        return new File("/etc/daltetra-cloudstacks").isFile();
    }

    public static boolean hideLogs() {
        return hideLogs_;
    }

    public static boolean hideErrorStacks() {
        return hideErrorStacks_;
    }

    public static boolean secureCookies() {
        return secureCookies_;
    }

    public static boolean sameSiteNoneCookies() {
        return sameSiteNoneCookies_;
    }

    public static void setSecurityFlags(boolean hideLogs, boolean hideErrorStacks, boolean secureCookies, boolean sameSiteNoneCookies) {
        hideLogs_ = hideLogs;
        hideErrorStacks_ = hideErrorStacks;
        secureCookies_ = secureCookies;
        sameSiteNoneCookies_ = sameSiteNoneCookies;
    }

    public static void setSecurityFlags(boolean hideErrorStacks, boolean secureCookies, boolean sameSiteNoneCookies) {
        setSecurityFlags(false, hideErrorStacks, secureCookies, sameSiteNoneCookies);
    }

    static File baseFolderF;
    static File installFolderF;
    static Params params;

    private static volatile String localHostnameCache;
    private static volatile String cachedLicenseInstanceId;

    private static Ini cachedIni;
    private static long cachedIniTS;

    private static volatile boolean hasCachedInstallId; // install ID per install.ini
    private static volatile String cachedInstallId;

    private static volatile boolean hasCachedNodeId; // node ID per install.ini
    private static volatile String cachedNodeId;

    private static volatile boolean hasCachedInstallNodeType; // node type per install.ini
    private static volatile String cachedInstallNodeType;

    /**
     * Returns NOLIC without a license, OLDLIC when the license has no instance id, and ERR if
     * reading the status fields throws. The bean lookup and the status call sit outside the try,
     * so their exceptions propagate.
     */
    private static String licenseInstanceId() {
        LicenseStatusService lss = SpringUtils.getBean(LicenseStatusService.class);
        LicenseStatusService.LicensingStatus status = lss.getLicensingStatus();
        try {
            if (!status.hasLicense) {
                return "NOLIC";
            } else if (status.licenseContent.instanceId == null) {
                return "OLDLIC";
            } else {
                return status.licenseContent.instanceId;
            }
        } catch (Throwable e) {
            return "ERR";
        }
    }

    private static String getLocalHostnameCached() {
        // The cache is checked without a lock, so concurrent first calls may each resolve the name
        // before one result stays.
        if (localHostnameCache != null) {
            return localHostnameCache;
        }
        try {
            String osName = System.getProperty("os.name");
            // On macOS the output of the hostname command is used, with surrounding whitespace
            // trimmed.
            if ("Mac OS X".equals(osName)) {
                byte[] raw = DKUtils.execAndGetOutput(new String[] { "hostname" }, null);
                String s = new String(raw, StandardCharsets.UTF_8);
                localHostnameCache = s.trim();
            } else {
                localHostnameCache = InetAddress.getLocalHost().getHostName();
            }
        } catch (Throwable e) {
            logger.info("Failed to resolve local hostname", e);
            // Any failure caches unknown, so resolution is not retried for the life of the
            // process.
            localHostnameCache = "unknown";
        }
        logger.info("Computed local hostname: " + localHostnameCache);
        return localHostnameCache;
    }

    /**
     * The next dipInstanceId call recomputes the license part.
     */
    public static void invalidateCachedLicenseInstanceId() {
        cachedLicenseInstanceId = null;
    }

    public static String dipInstanceId() {
        // When DKU_INSTANCE_ID is set, it replaces the whole computed id.
        if (System.getenv("DKU_INSTANCE_ID") != null) {
            return System.getenv("DKU_INSTANCE_ID");
        }

        if (cachedLicenseInstanceId == null) {
            logger.info("Computing license instance id");
            cachedLicenseInstanceId = licenseInstanceId();
            logger.info("Computed license instance id: " + cachedLicenseInstanceId);
        }
        // The result is the license id, the hex MD5 of the hostname and the hex MD5 of the base
        // folder path, joined by dashes. For example, NOLIC is followed by two 32-character hex
        // strings, so two installs on one host differ only in the last part.
        String hostHash = DigestUtils.md5Hex(getLocalHostnameCached());
        String homeHash = DigestUtils.md5Hex(getBaseFolder());
        return cachedLicenseInstanceId + "-" + hostHash + "-" + homeHash;
    }

    private static void loadIni() throws IOException {
        // Without config an empty Ini is cached and stamped with the current time; the install.ini
        // check below still runs after it.
        if (runsWithoutConfig && cachedIni == null) {
            cachedIni = new Ini();
            cachedIniTS = System.currentTimeMillis();
        }
        File f = DKUApp.getFile("install.ini");
        if (!f.exists()) {
            throw new FileNotFoundException("install.ini file does not exist");
        }
        // Reparsed only when the file time differs from the stamp of the cached copy.
        if (f.lastModified() != cachedIniTS) {
            logger.info("Reading " + f.getAbsolutePath());
            cachedIni = new Ini(f);
            cachedIniTS = f.lastModified();
        }
    }

    public static String getInstallId() {
        // A blank value gives notattributed and any read failure gives error; either result stays
        // cached because the flag is set in both cases.
        if (!hasCachedInstallId) {
            cachedInstallId = getIniValue("general", "installid", "notattributed", "error");
            hasCachedInstallId = true;
        }
        return cachedInstallId;
    }

    public static String getNodeId() {
        if (!hasCachedNodeId) {
            // Null for both blank values and failed reads, cached the same way as the install id.
            cachedNodeId = getIniValue("general", "nodeid", null, null);
            hasCachedNodeId = true;
        }
        return cachedNodeId;
    }


    public static String getInstallNodeType() {
        if (!hasCachedInstallNodeType) {
            cachedInstallNodeType = getIniValue("general", "nodetype", "design");
            // An automation node whose modules section sets projects to false is reported as
            // deployer. A read failure here throws and leaves the flag unset, so the next call
            // tries again.
            if("automation".equals(cachedInstallNodeType) && "false".equals(getIniValue("modules", "projects"))) {
                cachedInstallNodeType = "deployer";
            }
            hasCachedInstallNodeType = true;
        }
        return cachedInstallNodeType;
    }

    public static String getIniValue(String section, String key) {
        try {
            loadIni();
            // Wraps every failure, including a missing install.ini, in a RuntimeException.
            return cachedIni.get(section, key);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read install.ini file", e);
        }
    }

    public static String getIniValue(String section, String key, String defaultValue) {
        String ret = getIniValue(section, key);
        // A null or whitespace-only value falls back to the default.
        if (StringUtils.isBlank(ret)) {
            return defaultValue;
        } else {
            return ret;
        }
    }

    public static String getIniValue(String section, String key, String defaultValue, String errorValue) {
        try {
            // Only read failures map to errorValue; blank values still map to defaultValue.
            return  getIniValue(section, key, defaultValue);
        } catch (Exception e) {
            return errorValue;
        }
    }

    public static String findJar(String jarName) {
        // Returns the first class-path URL file whose path ends with jarName, which is a plain
        // suffix match, so longer names with the same ending also match; returns null if none
        // does.
        for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
            String file = url.getFile();
            if (file.endsWith(jarName)) {
                return file;
           }
        }
        return null;
    }
    
    @UIModel
    public enum LicensingMode {
        NONE,
        SAAS,
        ON_PREMISE_CONNECTED,
        ON_PREMISE_DISCONNECTED
    }
    
    public static LicensingMode getLicensingMode() {
        // Defaults to ON_PREMISE_DISCONNECTED; a value that names no constant makes valueOf throw
        // IllegalArgumentException.
        String mode = DKUApp.getProperty("licensingMode", "ON_PREMISE_DISCONNECTED");
        LicensingMode licensingMode = LicensingMode.valueOf(mode);
        return licensingMode;
    }

    public static boolean isSAASLicensing() {
        return getLicensingMode() == LicensingMode.SAAS;
    }

    public static boolean isSAASAuth() {
        // True only with SAAS licensing and a saasAuth property equal to exactly true.
        return getLicensingMode() == LicensingMode.SAAS && DKUApp.getProperty("saasAuth", "false").equals("true");
    }
    /**
     * Stays UNKNOWN until setProcessType is called.
     */
    private static MainLoggingConfigurator.ProcessType processType = MainLoggingConfigurator.ProcessType.UNKNOWN;

    public static MainLoggingConfigurator.ProcessType getProcessType() {
        return processType;
    }
    public static void setProcessType(MainLoggingConfigurator.ProcessType processType) {
        DKUApp.processType = processType;
    }
    // returns true if we are running without config, i.e. we bypassed real configuration
    public static boolean getRunsWithoutConfig() {
        return runsWithoutConfig;
    }

    public static final String DALTETRA_PREFIX = "DKU";
    public static final String LICENSE = "LICENSE";
}
