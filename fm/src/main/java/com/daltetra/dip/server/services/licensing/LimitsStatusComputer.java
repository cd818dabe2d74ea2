/*
 * Computes how the users of one instance fit the per-profile seat limits of a license.
 * LicensedProfile holds one profile's seat limit, the profiles it may borrow seats from and its
 * permission flags, which are set through chained tier methods. getLimitsStatus counts users per
 * profile and sends null or unlicensed profiles to the fallback. It then covers each profile's
 * excess users with spare seats from its demotesFrom profiles, records whatever stays uncovered as
 * overQuota, and finally counts trials. getHighestProfile picks one profile, among several held by
 * the same user, that borrows from none of the others.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Compute the current limits of a Daltetra license
 */
public class LimitsStatusComputer {

    private static DKULogger logger = DKULogger.getLogger("dku.licensing.enforcement");

    public static final String NONE_PROFILE = "NONE";

    /**
     * Represents the limits that we read from the 'licensed' part of the license
     */
    @UIModel
    public static class LicensedProfile {
        /**
         * Leaves every flag false, the limit at 0 and the profile name null; callers then set
         * fields directly or through the with methods.
         */
        LicensedProfile() {

        }

        LicensedProfile(String profile) {
            this.profile = profile;
        }

        /**
         * Each with method overwrites one group of fields and returns this, so a profile is built
         * as a single chain; the last call for a group wins.
         */
        public LicensedProfile withLimit(int limit) {
            this.licensedLimit = limit;
            return this;
        }

        public LicensedProfile withNoAdminability() {
            this.mayAdmin = false;
            return this;
        }

        public LicensedProfile withAdminability() {
            this.mayAdmin = true;
            return this;
        }

        public LicensedProfile withoutAnyCode() {
            this.mayRegularCode = false;
            this.maySQL = false;
            return this;
        }

        public LicensedProfile withSQLCodeOnly() {
            this.mayRegularCode = false;
            this.maySQL = true;
            return this;
        }

        public LicensedProfile withAllCode() {
            this.mayRegularCode = true;
            this.maySQL = true;
            return this;
        }

        public LicensedProfile withNoAdvancedCoding() {
            this.mayGitInProjectLibraries = false;
            this.mayWebapps = false;
            this.mayCodeStudios = false;
            this.mayWritePlugins = false;
            return this;
        }

        public LicensedProfile withFullAdvancedCoding() {
            this.mayGitInProjectLibraries = true;
            this.mayWebapps = true;
            this.mayCodeStudios = true;
            this.mayWritePlugins = true;
            return this;
        }

        /**
         * Tiers within a group are nested: each higher tier also sets the flags of the lower ones,
         * e.g. withBasicVisualML turns on mayVisualML and mayEDA but leaves mayAdvancedVisualML
         * off.
         */
        public LicensedProfile withNoVisualML() {
            this.mayVisualML = false;
            this.mayAdvancedVisualML = false;
            this.mayEDA = false;
            return this;
        }

        public LicensedProfile withNoVisualMLExceptEDA() {
            this.mayVisualML = false;
            this.mayAdvancedVisualML = false;
            this.mayEDA = true;
            return this;
        }

        public LicensedProfile withBasicVisualML() {
            this.mayVisualML = true;
            this.mayAdvancedVisualML = false;
            this.mayEDA = true;
            return this;
        }

        public LicensedProfile withFullVisualML() {
            this.mayVisualML = true;
            this.mayAdvancedVisualML = true;
            this.mayEDA = true;
            return this;
        }

        public LicensedProfile withNoLLMMesh() {
            this.mayLLMMeshPoweredRecipes = false;
            this.mayBasicLLMMesh = false;
            this.mayFullLLMMesh = false;
            return this;
        }

        public LicensedProfile withOnlyLLMMeshPoweredRecipes() {
            this.mayLLMMeshPoweredRecipes = true;
            this.mayBasicLLMMesh = false;
            this.mayFullLLMMesh = false;
            return this;
        }

        public LicensedProfile withBasicLLMMesh() {
            this.mayLLMMeshPoweredRecipes = true;
            this.mayBasicLLMMesh = true;
            this.mayFullLLMMesh = false;
            return this;
        }

        public LicensedProfile withFullLLMMesh() {
            this.mayLLMMeshPoweredRecipes = true;
            this.mayBasicLLMMesh = true;
            this.mayFullLLMMesh = true;
            return this;
        }

        public LicensedProfile withNoProjectAccess() {
            this.mayReadProjectContent = false;
            this.mayWriteProjectContent = false;
            this.mayWriteDashboards = false;
            this.mayWriteWiki = false;
            this.mayWriteStory = false;
            return this;
        }

        public LicensedProfile withProjectReadAccessOnly() {
            this.mayReadProjectContent = true;
            this.mayWriteProjectContent = false;
            this.mayWriteDashboards = false;
            this.mayWriteWiki = false;
            this.mayWriteStory = false;
            return this;
        }

        /**
         * Keeps mayWriteProjectContent false while allowing dashboard, wiki and story writes,
         * unlike withFullProjectAccess.
         */
        public LicensedProfile withProjectReadAccessAndDashboardWriteAndWikiWriteAndStoryWrite() {
            this.mayReadProjectContent = true;
            this.mayWriteProjectContent = false;
            this.mayWriteDashboards = true;
            this.mayWriteWiki = true;
            this.mayWriteStory = true;
            return this;
        }

        public LicensedProfile withFullProjectAccess() {
            this.mayReadProjectContent = true;
            this.mayWriteProjectContent = true;
            this.mayWriteDashboards = true;
            this.mayWriteWiki = true;
            this.mayWriteStory = true;
            return this;
        }

        public LicensedProfile withNoGovernAccess() {
            this.mayReadGovern = false;
            this.mayWriteGovern = false;
            this.mayCreateGovernBlueprints = false;
            return this;
        }

        public LicensedProfile withReadOnlyGovernAccess() {
            this.mayReadGovern = true;
            this.mayWriteGovern = false;
            this.mayCreateGovernBlueprints = false;
            return this;
        }

        public LicensedProfile withReadWriteGovernAccess() {
            this.mayReadGovern = true;
            this.mayWriteGovern = true;
            this.mayCreateGovernBlueprints = false;
            return this;
        }

        public LicensedProfile withFullGovernAccessIncludingBlueprints() {
            this.mayReadGovern = true;
            this.mayWriteGovern = true;
            this.mayCreateGovernBlueprints = true;
            return this;
        }


        public String profile;

        /**
         * Profiles whose spare seats getLimitsStatus may use to cover this profile's excess users,
         * tried in list order; each name is expected to be a licensed profile, since its entry is
         * looked up with no fallback and only an assert checks it.
         */
        public List<String> demotesFrom = new ArrayList<>();

        /**
         * getLimitsStatus treats any value below 0 as no limit; such a profile also never lends
         * seats, because no count is ever below a negative limit.
         */
        public int licensedLimit;

        /**
         * May the user log in a admin
         */
        public boolean mayAdmin;

        public boolean mayRegularCode;
        public boolean maySQL;
        public boolean mayGitInProjectLibraries;
        public boolean mayWebapps;
        public boolean mayCodeStudios;
        public boolean mayWritePlugins;

        public boolean mayVisualML;
        public boolean mayAdvancedVisualML;
        public boolean mayEDA;

        public boolean mayLLMMeshPoweredRecipes;
        public boolean mayBasicLLMMesh;
        public boolean mayFullLLMMesh;

        public boolean mayReadProjectContent;
        public boolean mayWriteProjectContent;
        public boolean mayWriteDashboards;
        public boolean mayWriteWiki;
        public boolean mayWriteStory;

        public boolean mayReadGovern;
        public boolean mayWriteGovern;
        public boolean mayCreateGovernBlueprints;
    }

    /**
     * Per-profile tally produced by getLimitsStatus; every count starts at 0 and is only ever
     * incremented.
     */
    public static class UsedProfileLimit {
        public String profile;

        // Note that this 'licensed' object is mutable !
        LicensedProfile licensed;

        /**
         * Users whose own profile, after the fallback rules, is this one.
         */
        int directCount;

        /**
         * Seats this profile lent to over-limit profiles; demotedTo names those borrowers.
         */
        int demotedToOther;
        /**
         * directCount plus seats lent out; a lender still has a spare seat only while this stays
         * below its licensed limit, e.g. limit 4 with 2 users can lend 2 seats.
         */
        int countWithDemotedTo;
        Set<String> demotedTo = new HashSet<>();

        /**
         * Excess users of this profile that were covered by another profile's seats; demotedFrom
         * names the lenders.
         */
        int demotedFromOther;
        Set<String> demotedFrom = new HashSet<>();

        /**
         * Incremented together with demotedFromOther, so it always holds the same number.
         */
        int limitWithDemoted;

        /**
         * Trial users, counted only after quotas are settled, so they never use spare seats or add
         * to overQuota.
         */
        int trials;

        /**
         * Excess users of this profile that no lender could cover; 0 means the profile fits its
         * limit.
         */
        public int overQuota;
    }

    public static class LicenseLimitsStatus {
        /**
         * Insertion order matters because its values are what getLimitsStatus walks, and profiles
         * earlier in that order get first claim on spare seats.
         */
        public Map<String, LicensedProfile> licensedProfiles = new LinkedHashMap<>();

        public Map<String, UsedProfileLimit> profileLimits = new HashMap<>();

        /**
         * Profile charged for users whose profile is null or not licensed.
         */
        public String fallbackProfile;
    }


    /**
     * Raised when a user's profile and the fallback are both unlicensed; getLimitsStatus catches
     * it itself.
     */
    public static class LicenseLimitException extends java.lang.Exception
    {
        private static final long serialVersionUID = 1L;

        public LicenseLimitException(String message) {
            super(message);
        }
     }

    /**
     * Returns one UsedProfileLimit per licensed profile, keyed by name, where a later duplicate
     * name replaces the earlier entry. licensedProfiles is walked twice, so it must be
     * re-iterable. Any exception is logged and the map is returned as filled so far, so callers
     * get a partial tally rather than an error.
     */
    public Map<String, UsedProfileLimit> getLimitsStatus(Iterable<LicensedProfile> licensedProfiles, String fallbackProfile, List<String> userProfilesWithoutTrials, List<String> trialProfiles) {
        Map<String, UsedProfileLimit> profileLimits = new HashMap<String, UsedProfileLimit>();

        try {
            // 1. Create all profile info, populate with just number from 'licensed' part
            for (LicensedProfile lp : licensedProfiles) {
                UsedProfileLimit upl = new UsedProfileLimit();
                upl.licensed = lp;
                upl.profile = lp.profile;
                profileLimits.put(lp.profile, upl);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("getLimitsStatus. Init: " + JSON.json(profileLimits));
            }

            // 2. Go over all users to remove a seat from the right profile (or the fallback profile)
            for (String up : userProfilesWithoutTrials) {
                // A null or unlicensed profile counts against the fallback; only when the fallback
                // itself is unlicensed does the tally stop with an exception.
                if (up == null) up = fallbackProfile;
                UsedProfileLimit upl = profileLimits.get(up);
                if (upl == null) {
                    up = fallbackProfile;
                    upl = profileLimits.get(up);
                    if (upl == null) {
                        throw new LicenseLimitException("Unknown profile " + up);
                    }
                }
                // countWithDemotedTo starts equal to directCount and later grows with each seat
                // this profile lends.
                upl.directCount++;
                upl.countWithDemotedTo++;
            }
            if (logger.isTraceEnabled()) {
                logger.trace("getLimitsStatus. After direct counts: " + JSON.json(profileLimits));
            }

            // 3. Go over the limits and see which ones prevented users from having all the profiles they want
            for (LicensedProfile lp : licensedProfiles) {
                UsedProfileLimit upl = profileLimits.get(lp.profile);
                assert upl != null;

                // A negative limit means unlimited, so no excess is computed for it.
                if (lp.licensedLimit > -1) {
                    if (upl.directCount > lp.licensedLimit) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Have too many " + lp.profile + " licensed=" + lp.licensedLimit + " counted=" + upl.directCount);
                        }
                        // We have more users than the limit.

                        int missing = upl.directCount - lp.licensedLimit;

                        // Each excess user is placed on its own: it takes a seat from the first
                        // lender in demotesFrom order that still has room, or else counts as over
                        // quota. Example: limit 2 with 5 users gives 3 missing; a lender with
                        // limit 4 and 2 users covers two of them, and the third sets overQuota to
                        // 1.
                        for (int i = 0 ; i < missing ; i++) {
                            boolean couldDemote = false;
                            for (String demoteFrom : lp.demotesFrom) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Trying to demote a " + demoteFrom + " to fulfill a " + lp.profile + " seat");
                                }
                                UsedProfileLimit m = profileLimits.get(demoteFrom);
                                assert(m != null);
                                // Lenders are charged through countWithDemotedTo, so a seat lent
                                // here is no longer spare for a later profile; the order of
                                // licensedProfiles decides who borrows first.
                                if (m.countWithDemotedTo < m.licensed.licensedLimit) {
                                    // Oh, we have some "extra" profiles in the "demote from" profile. We can push this user to the other profile
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Demoting a " + demoteFrom + " to make up a missing " + lp.profile);
                                    }

                                    // "m" lose a member but the transferred user counts
                                    m.demotedTo.add(lp.profile);
                                    m.demotedToOther++;
                                    m.countWithDemotedTo++;
                                    upl.limitWithDemoted++;
                                    upl.demotedFromOther++;
                                    upl.demotedFrom.add(demoteFrom);
                                    couldDemote = true;
                                    // Stop at the first lender that has room, so one excess user
                                    // consumes exactly one seat.
                                    break;
                                }
                            }

                            if (couldDemote) {
                                // Good, we could find someone to demote
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Managed to demote to a missing " + lp.profile);
                                }
                            } else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Did not manage to demote to a missing " + lp.profile);
                                }
                                upl.overQuota++;

                            }
                        }

                    }
                    // else everything went well, no need to demote
                }
            }

            // 4. Handle trials
            for (String up : trialProfiles) {
                // Trials follow the same fallback rules as regular users.
                if (up == null) up = fallbackProfile;
                UsedProfileLimit upl = profileLimits.get(up);
                if (upl == null) {
                    up = fallbackProfile;
                    upl = profileLimits.get(up);
                    if (upl == null) {
                        throw new LicenseLimitException("Unknown profile " + up);
                    }
                }
                upl.trials++;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("getLimitsStatus. At end: " + JSON.json(profileLimits));
            }
        } catch(Exception e) {
            logger.error("Failed to compute licensing limits", e);
        }

        return profileLimits;
    }

    /**
     * Find the highest profile among the list, i.e. one that does not demote from any of the others
     */
    public String getHighestProfile(Collection<LicensedProfile> licensedProfiles, Collection<String> profiles, String fallbackProfile) {
        // With assertions off, an empty collection falls through the loop to the Error below.
        assert(profiles.size() > 0);

        // toMap throws IllegalStateException if two licensed profiles share a name.
        Map<String, LicensedProfile> licensedProfilesMap = licensedProfiles.stream().collect(Collectors.toMap(lp -> lp.profile, lp -> lp));

        Set<String> uniqueProfiles = Sets.newHashSet(profiles);

        // A single distinct profile is returned as is, without the licensed or fallback checks the
        // loop applies.
        if (uniqueProfiles.size() == 1) {
            return uniqueProfiles.iterator().next();
        }

        // Find a profile that cannot demote from among those at the moment
        for (String profile : uniqueProfiles) {
            if (!licensedProfilesMap.containsKey(profile)) {
                logger.infoV("User profile %s not found in licensed profiles, falling back to %s", profile, fallbackProfile);
                // From here on the checks use the fallback profile, and the fallback is what gets
                // returned if it qualifies.
                profile = fallbackProfile;
            }
            List<String> demotesFrom = licensedProfilesMap.get(profile).demotesFrom;
            Set<String> intersect = Sets.intersection(Sets.newHashSet(demotesFrom), uniqueProfiles);
            if (logger.isTraceEnabled()) {
                logger.trace("Profile " + profile + " demotes from " + JSON.json(intersect) + " among " + JSON.json(uniqueProfiles));
            }
            // Example: for {A, B} where A's demotesFrom lists B and B's is empty, A meets B and is
            // skipped, while B meets nothing and is returned.
            if (intersect.size() == 0) {
                if (logger.isTraceEnabled()) {
                    logger.trace("--> It's the highest");
                }
                return profile;
            }
        }

        // Reached when every profile in the set demotes from another in the set, e.g. two profiles
        // listing each other; an Error is not caught by catch (Exception) handlers.
        throw new Error("failed to find highest profile among " + JSON.json(uniqueProfiles));
    }


}
