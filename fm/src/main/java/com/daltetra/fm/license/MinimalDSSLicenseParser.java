/*
 * Verifies a license, skipping verification when DKU_HA_LICENSE is set, and derives Fleet Manager
 * node limits from its standardOffer property. Discover offers allow one design node, and business
 * offers allow one node of each kind. Enterprise, online and unrecognized offers, or no offer at
 * all, leave all three limits null, with a warning logged for online and unrecognized ones.
 */
package com.daltetra.fm.license;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.Params;

import org.apache.log4j.Logger;

public class MinimalDSSLicenseParser {
	
	public static class FMLicenseFeaturesStatus {
		public boolean valid;
		public String invalidMessage;
		public License license;
		
		/**
		 * Set only for discover and business offers; otherwise null.
		 */
		public Integer fmMaxDesignNodes;
		public Integer fmMaxAutomationNodes;
		public Integer fmMaxDeployerNodes;
	}

	public static FMLicenseFeaturesStatus parse(License license) {
		FMLicenseFeaturesStatus features = new FMLicenseFeaturesStatus();
		features.license = license;
		try {
			if (System.getenv("DKU_HA_LICENSE") == null) {
				LicenseUtils.verify(license);
			}
			features.valid = true;
		} catch (Exception e) {
			features.invalidMessage = e.getMessage();
		}
		
		// Properties are read whether or not verification succeeded, so an invalid license still
		// gets limits.
		Params params = new Params(license.content.properties);
		
		String standardOffer = params.getParam("standardOffer", null);
		if (standardOffer != null) {
			switch (standardOffer) {
				case "custom-discover-2021":		
				case "cloudstacks-discover-2021":
				case "discover-fy2023-1":
				case "cloustacks-discover-fy2023-1":
				case "cloudstacks-discover-fy2023-1":
					features.fmMaxDesignNodes = 1;
					features.fmMaxAutomationNodes = 0;
					features.fmMaxDeployerNodes = 0;
					break;
				case "custom-business-2021":		
				case "cloudstacks-business-2021":
				case "business-fy2023-1":
				case "cloudstacks-business-fy2023-1":
					features.fmMaxDesignNodes = 1;
					features.fmMaxAutomationNodes = 1;
					features.fmMaxDeployerNodes = 1;
					break;
				case "custom-enterprise-2021":		
				case "cloudstacks-enterprise-2021":
				case "enterprise-fy2023-1":
				case "cloudstacks-enterprise-fy2023-1":
					break;
				case "online-discover-fy2023-1":
				case "online-business-fy2023-1":
					logger.warn("Online license offer in a Fleet Manager?! Unexpected: "+standardOffer);
					break;
				default:
					logger.warn("Unrecognized standard offer?! Unexpected: "+standardOffer);
					break;
			}
		}
		
		return features;
	}
	
    private static Logger logger = Logger.getLogger("dku.fm.license");

}
