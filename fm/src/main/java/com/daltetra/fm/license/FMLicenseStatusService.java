/*
 * Reports whether the local license file is present, verified and not expired. The no-argument
 * form reads config/license.json under the base folder. It reparses the file only when its
 * modification time changes, and the parsed License and its timestamp are kept in two fields
 * shared across calls. That form then delegates to the License form, which verifies the license,
 * copies its content and applies a one-week grace period after expiry. failIfLocked turns an
 * invalid status into a SecurityException.
 */
package com.daltetra.fm.license;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.io.File;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class FMLicenseStatusService implements LicenseStatusService {

	@Override
	public synchronized LicensingStatus getLicensingStatus() {
		try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.licenses.getLocalFile")) {
			LicensingStatus ls = new LicensingStatus();
			File f = new File(DKUApp.getBaseFolderF(), "config/license.json");
			if (!f.isFile()) {
				ls.hasLicense = false;
				ls.invalidMessage = "No license found";
				return ls;
			} else {
				long ts = f.lastModified();
				if (ts != cachedTS) {
					try {
						cachedLicense = JSON.parseFile(f, License.class);
						// The timestamp is updated only after a successful parse, so a bad file is
						// retried on every call until it is fixed or changes.
						cachedTS = ts;
					} catch (Exception e) {
						logger.warn("Failed to read license file", e);
						ls.invalidMessage = "Failed to parse license file. Please check logs.";
						return ls;
					}
				}

				return getLicensingStatus(cachedLicense);
			}
		}
	}

	public LicensingStatus getLicensingStatus(License license) {
		LicensingStatus ls = new LicensingStatus();

		try {
			// When the environment variable DKU_HA_LICENSE is set, signature verification is
			// skipped and the license counts as valid, unless expiry says otherwise.
			if (System.getenv("DKU_HA_LICENSE") == null) {
				LicenseUtils.verify(license);
			}
			ls.valid = true;
		} catch (Exception e) {
			logger.info("Validation failed", e);
			ls.invalidMessage = e.getMessage();
		}
		// Deep copy, so changes to the returned status do not alter the cached license.
		ls.licenseContent = JSON.deepCopy(license.content);
		ls.sublicense = license.sublicense;

		if (ls.licenseContent.properties != null) {
			ls.properties = new Params(ls.licenseContent.properties);
		} else {
			ls.properties = new Params();
		}

		checkExpiration(ls);

		return ls;
	}

	/**
	 * expiresOn uses the basic ISO date (yyyyMMdd), read as a millisecond instant. Three days past
	 * expiry gives expired=true with valid unchanged. Eight days past exceeds 604800000 ms, so
	 * valid becomes false. This check never sets valid to true.
	 */
	protected void checkExpiration(LicensingStatus ls) {
		if (ls.licenseContent.expiresOn != null) {
			long now = System.currentTimeMillis();
			ls.expiresOn = ISODateTimeFormat.basicDate().parseMillis(ls.licenseContent.expiresOn);
			if (now > ls.expiresOn) {
				ls.expired = true;
				// grace period 1 w
				if ((now - ls.expiresOn) > 7 * 24 * 3600000L) {
					ls.valid = false;
					ls.invalidMessage = "License has expired";
				}
			}
		}
	}
	
	private License cachedLicense;
	private long cachedTS;

	/**
	 * Reads the current file status through the synchronized method, so a license change on disk
	 * takes effect on the next call.
	 */
	public void failIfLocked() {
		if (!getLicensingStatus().valid) {
			throw new SecurityException("License error. Action denied");
		}
	}

	private static Logger logger = Logger.getLogger("dku.licensing");

}
