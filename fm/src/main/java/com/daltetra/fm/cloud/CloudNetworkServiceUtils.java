package com.daltetra.fm.cloud;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;
import java.util.Random;

public class CloudNetworkServiceUtils {
    /** Lowest value for the 2nd byte of the CIDR block. */
    private static final int FIRST_B = 150;
    /** Upper bound (exclusive) for the 2nd byte of the CIDR block. */
    private static final int LAST_B = 200;

    /** Lowest value for the 3rd byte of the CIDR block. */
    private static final int FIRST_C = 150;
    /** Upper bound (exclusive) for the 3rd byte of the CIDR block. */
    private static final int LAST_C = 200;

    public static String findUniqueCIDR(DatabaseAccessService dbService) {
        Random random = new Random();
        while(true) {
            int b = FIRST_B + random.nextInt(LAST_B - FIRST_B);
            int c = FIRST_C + random.nextInt(LAST_C - FIRST_C);
            String cidr = "10." + b + "." + c + ".0/24";
            List<VirtualNetwork>  results = dbService.listResults(VirtualNetwork.class,
                    "SELECT vn FROM virtualnetwork vn where vn.managedCidr = ?1",
                    cidr);
            // Only managedCidr is compared, so the CIDRs of unmanaged networks are not considered.
            if (results.size() == 0) {
                return cidr;
            }
            logger.warnV("CIDR %s already used, trying again", cidr);
       }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.network");
}
