/*
 * Turns the flat key/value properties of a license into a table of licensed user profiles. Each
 * profile carries a seat limit, capability flags, and a demotesFrom list naming other profiles.
 * parseLicensedProfiles reads the properties through Params and runs exactly one branch of an
 * if/else chain, chosen by the license flags, licenseLimitsVersion and standardOffer. That branch
 * fills the caller's LicenseLimitsStatus and picks a fallback profile name. addNoneProfile can be
 * called afterwards to make sure a NONE profile exists. Branch order decides precedence: a
 * community license that also carries a standardOffer still takes the first branch.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds only static helpers and a logger, so nothing is shared between calls except through the
 * objects passed in.
 */
public class LicenseLimitsParser {

    /**
     * Mutates both arguments: it sets ls.trialsExplicitlyEnabled and adds profiles to ret. It
     * never clears ret.licensedProfiles, so a profile already stored under the same key is
     * replaced and any other existing entries stay. If no branch matches, ret is left as it was
     * apart from the warning.
     */
    public static void parseLicensedProfiles(LicensingStatus ls, LicenseLimitsStatus ret) {
        // License limits
        Params params = new Params(ls.licenseContent.properties);
        // Both keys default to null rather than an empty string, so the "oldest licenses" branch
        // below can tell that neither key was set.
        String standardOffer = params.getParam("standardOffer", null);
        String licenseLimitsVersion = params.getParam("licenseLimitsVersion", null);

        // Read before the branching, so every license shape sets this flag, including the unparsed
        // case at the end.
        ls.trialsExplicitlyEnabled = params.getBoolParam("trialsEnabled", false);
        // Checked first, so these licenses get a single DESIGNER profile whatever version or offer
        // they carry. When maxDesigners is absent the limit is 3, unlike the -1 or 0 defaults used
        // by the other branches.
        if (ls.community || ls.ceEntrepriseTrial || "lite".equals(licenseLimitsVersion)) {
            int licensedDesigners = params.getIntParam("maxDesigners", 3);
            LicensedProfile ds = new LicensedProfile("DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess()
                    .withFullGovernAccessIncludingBlueprints();
            ds.licensedLimit = licensedDesigners;
            ret.licensedProfiles.put(ds.profile, ds);
            // DESIGNER is the only profile this branch creates, so it is also the fallback.
            ret.fallbackProfile = "DESIGNER";
        } else if (licenseLimitsVersion == null && standardOffer == null) {
            // Oldest licenses: the analysts count becomes data scientists, the remaining users are readers
            int licenseMaxTotal = params.getIntParam("maxTotalUsers", -1);
            // Both counts default to -1, and the conversion below runs only if both keys are
            // present and non-negative.
            int licenseMaxAnalysts = params.getIntParam("maxAnalysts", -1);
            // All three limits start at -1 and keep that value unless both license counts were
            // found.
            int maxDS = -1, maxAnalysts = -1, maxReaders = -1;
            // Worked example: maxTotalUsers=10 and maxAnalysts=4 give 4 data scientists, 6 readers
            // and 0 analysts. If either key is missing, all three limits stay -1.
            if (licenseMaxTotal >= 0 &&  licenseMaxAnalysts >= 0) {
                maxDS = licenseMaxAnalysts;
                maxReaders = licenseMaxTotal - licenseMaxAnalysts;
                // The analyst profile is still created in this case, but with a limit of 0.
                maxAnalysts = 0;
            }

            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints();
            ds.licensedLimit = maxDS;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualMLExceptEDA().withOnlyLLMMeshPoweredRecipes().withFullProjectAccess().withReadWriteGovernAccess();
            analyst.licensedLimit = maxAnalysts;
            // Analysts list DATA_SCIENTIST in demotesFrom, the same ordering that the later
            // branches use for their tiers.
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            // READER is the lowest tier here: no admin, no code, no ML or LLM Mesh, read-only
            // project access and no govern access.
            LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess();
            reader.licensedLimit = maxReaders;
            // READER lists both higher tiers in demotesFrom.
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(reader.profile, reader);

            // READER is the fallback for the three-tier shapes built in this branch and the next
            // one.
            ret.fallbackProfile = "READER";
        } else if ("3".equals(licenseLimitsVersion)) {
            int licensedReaders = params.getIntParam("maxReaders", -1);
            int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
            int licensedScientists = params.getIntParam("maxDataScientists", -1);

            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess()
                    .withFullGovernAccessIncludingBlueprints();
            ds.licensedLimit = licensedScientists;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualMLExceptEDA().withOnlyLLMMeshPoweredRecipes().withFullProjectAccess().withReadWriteGovernAccess();
            analyst.licensedLimit = licensedAnalysts;
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess();
            reader.licensedLimit = licensedReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(reader.profile, reader);

            ret.fallbackProfile = "READER";
        } else if ("SAER".equals(licenseLimitsVersion)) {
            int licensedReaders = params.getIntParam("maxReaders", -1);
            int licensedExplorers = params.getIntParam("maxExplorers", -1);
            int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
            int licensedScientists = params.getIntParam("maxDataScientists", -1);

            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess()
                    .withFullGovernAccessIncludingBlueprints();
            ds.licensedLimit = licensedScientists;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualMLExceptEDA().withOnlyLLMMeshPoweredRecipes().withFullProjectAccess().withReadWriteGovernAccess();
            analyst.licensedLimit = licensedAnalysts;
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            // EXPLORER has no code or ML access, but it can write dashboards, wikis and stories on
            // top of read-only projects and has read-only govern access.
            LicensedProfile explorer = new LicensedProfile("EXPLORER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessAndDashboardWriteAndWikiWriteAndStoryWrite().withReadOnlyGovernAccess();
            explorer.licensedLimit = licensedExplorers;
            explorer.demotesFrom.add("DATA_SCIENTIST");
            explorer.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(explorer.profile, explorer);

            LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess();
            reader.licensedLimit = licensedReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            // READER lists every higher tier of this layout, EXPLORER included, in demotesFrom.
            reader.demotesFrom.add("EXPLORER");
            ret.licensedProfiles.put(reader.profile, reader);

            ret.fallbackProfile = "READER";
        } else if ("2018-1".equals(licenseLimitsVersion) || is2021OrFY23OrFY24StandardOffer(standardOffer)) {
            // All five counts default to -1. Three of them also decide whether an optional profile
            // is created at all.
            int licensedExplorers = params.getIntParam("maxExplorers", -1);
            int licensedDesigners = params.getIntParam("maxDesigners", -1);
            int licensedVisualDesigners = params.getIntParam("maxVisualDesigners", -1);
            int licensedPlatformAdmins = params.getIntParam("maxPlatformAdmins", -1);
            int licensedReaders = params.getIntParam("maxReaders", -1);

            // DESIGNER is always created in this branch and is the top tier that the lower
            // profiles demote from.
            LicensedProfile ds = new LicensedProfile("DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess()
                    .withFullGovernAccessIncludingBlueprints();
            ds.licensedLimit = licensedDesigners;
            ret.licensedProfiles.put(ds.profile, ds);

            // PLATFORM_ADMIN exists only when its count is present and non-negative. It has the
            // same capabilities as DESIGNER but an empty demotesFrom, and no other profile lists
            // it.
            if (licensedPlatformAdmins >= 0) {
                LicensedProfile pa = new LicensedProfile("PLATFORM_ADMIN").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess()
                        .withFullGovernAccessIncludingBlueprints();
                pa.licensedLimit = licensedPlatformAdmins;
                ret.licensedProfiles.put(pa.profile, pa);
            }

            // VISUAL_DESIGNER is optional like PLATFORM_ADMIN. When present it sits between
            // DESIGNER and EXPLORER, with SQL-only code, full visual ML and basic LLM Mesh.
            if (licensedVisualDesigners >= 0) {
                LicensedProfile vd = new LicensedProfile("VISUAL_DESIGNER").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withFullVisualML().withBasicLLMMesh().withFullProjectAccess().withReadWriteGovernAccess();
                vd.licensedLimit = licensedVisualDesigners;
                vd.demotesFrom.add("DESIGNER");
                ret.licensedProfiles.put(vd.profile, vd);
            }

            LicensedProfile explorer = new LicensedProfile("EXPLORER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessAndDashboardWriteAndWikiWriteAndStoryWrite().withReadOnlyGovernAccess();
            explorer.licensedLimit = licensedExplorers;
            // The demotion entry is added only under the same condition that created
            // VISUAL_DESIGNER, so demotesFrom never names a profile missing from the map.
            if (licensedVisualDesigners >= 0) {
                explorer.demotesFrom.add("VISUAL_DESIGNER");
            }
            explorer.demotesFrom.add("DESIGNER");
            ret.licensedProfiles.put(explorer.profile, explorer);

            // READER is optional in this branch, so for example maxReaders absent (default -1)
            // yields no READER profile.
            if (licensedReaders >= 0) {
                LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess();
                reader.licensedLimit = licensedReaders;
                reader.demotesFrom.add("EXPLORER");
                // Same guard as above: VISUAL_DESIGNER appears in READER's demotesFrom only if
                // that profile was created.
                if (licensedVisualDesigners >= 0) {
                    reader.demotesFrom.add("VISUAL_DESIGNER");
                }
                reader.demotesFrom.add("DESIGNER");
                ret.licensedProfiles.put(reader.profile, reader);
            }

            // EXPLORER is the fallback here because it is always created in this branch, while
            // READER may be absent.
            ret.fallbackProfile = "EXPLORER";
        }
        else if ("data-analytics-foundation-fy2025-1".equals(standardOffer) || "data-analytics-fy2025-1".equals(standardOffer)) {

            int licensedDataDesigners = params.getIntParam("maxDataDesigners", 0);
            int licensedAdvancedAnalyticsDesigners = params.getIntParam("maxAdvancedAnalyticsDesigners", 0);
            int licensedFullDesigners = params.getIntParam("maxFullDesigners", 0);
            int licensedTechnicalAccounts = params.getIntParam("maxTechnicalAccounts", 0);
            int licensedReaders = params.getIntParam("maxReaders", 0);

            // The guard is > 0, not >= 0 as in the 2018-1 branch, so maxFullDesigners=0 or a
            // missing key leaves FULL_DESIGNER out entirely.
            if (licensedFullDesigners > 0) { //Full Designers
                LicensedProfile fd = new LicensedProfile("FULL_DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withNoGovernAccess().withLimit(licensedFullDesigners);
                ret.licensedProfiles.put(fd.profile, fd);
            }

            //Advanced Analytics Designers
            LicensedProfile aad = new LicensedProfile("ADVANCED_ANALYTICS_DESIGNER").withAdminability().withAllCode().withNoAdvancedCoding().withBasicVisualML().withBasicLLMMesh().withFullProjectAccess().withNoGovernAccess().withLimit(licensedAdvancedAnalyticsDesigners);
            // FULL_DESIGNER is added to demotesFrom only when that profile was created. The same
            // guard repeats for DATA_DESIGNER and READER below.
            if(licensedFullDesigners > 0) {
                aad.demotesFrom.add("FULL_DESIGNER");
            }
            ret.licensedProfiles.put(aad.profile, aad);

            //Data Designers
            LicensedProfile dd = new LicensedProfile("DATA_DESIGNER").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualML().withOnlyLLMMeshPoweredRecipes().withFullProjectAccess().withNoGovernAccess().withLimit(licensedDataDesigners);
            // DATA_DESIGNER sits under ADVANCED_ANALYTICS_DESIGNER, with SQL-only code and only
            // LLM Mesh powered recipes.
            dd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            if(licensedFullDesigners > 0) {
                dd.demotesFrom.add("FULL_DESIGNER");
            }
            ret.licensedProfiles.put(dd.profile, dd);

            //Readers
            LicensedProfile rd = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withLimit(licensedReaders);
            // READER lists the designer tiers in demotesFrom. TECHNICAL_ACCOUNT is not among them.
            rd.demotesFrom.add("DATA_DESIGNER");
            rd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            if (licensedFullDesigners > 0) {
                rd.demotesFrom.add("FULL_DESIGNER");
            }
            ret.licensedProfiles.put(rd.profile, rd);

            //Technical Accounts
            LicensedProfile ta = new LicensedProfile("TECHNICAL_ACCOUNT").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withNoGovernAccess().withLimit(licensedTechnicalAccounts);
            ret.licensedProfiles.put(ta.profile, ta);

            // READER is always created in this branch, so it is the fallback.
            ret.fallbackProfile = "READER";
        }
        else if("ai-ml-fy2025-1".equals(standardOffer)) {

            int licensedFullDesigners = params.getIntParam("maxFullDesigners", 0);
            int licensedGovernanceManagers = params.getIntParam("maxGovernanceManagers", 0);
            int licensedTechnicalAccounts = params.getIntParam("maxTechnicalAccounts", 0);
            int licensedReaders = params.getIntParam("maxReaders", 0);

            //Full Designers
            LicensedProfile fd = new LicensedProfile("FULL_DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withLimit(licensedFullDesigners);
            ret.licensedProfiles.put(fd.profile, fd);

            //Governance Managers
            LicensedProfile aad = new LicensedProfile("GOVERNANCE_MANAGER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessAndDashboardWriteAndWikiWriteAndStoryWrite().withReadWriteGovernAccess().withLimit(licensedGovernanceManagers);
            aad.demotesFrom.add("FULL_DESIGNER");
            ret.licensedProfiles.put(aad.profile, aad);

            //Readers
            LicensedProfile rd = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withLimit(licensedReaders);
            // READER demotes only from FULL_DESIGNER here, not from GOVERNANCE_MANAGER.
            rd.demotesFrom.add("FULL_DESIGNER");
            ret.licensedProfiles.put(rd.profile, rd);

            //Technical Accounts
            LicensedProfile ta = new LicensedProfile("TECHNICAL_ACCOUNT").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withLimit(licensedTechnicalAccounts);
            ret.licensedProfiles.put(ta.profile, ta);

            ret.fallbackProfile = "READER";
        }
        else if("enterprise-ai-fy2025-1".equals(standardOffer)) {

            int licensedDataDesigners = params.getIntParam("maxDataDesigners", 0);
            int licensedAdvancedAnalyticsDesigners = params.getIntParam("maxAdvancedAnalyticsDesigners", 0);
            int licensedFullDesigners = params.getIntParam("maxFullDesigners", 0);
            int licensedGovernanceManagers = params.getIntParam("maxGovernanceManagers", 0);
            int licensedTechnicalAccounts = params.getIntParam("maxTechnicalAccounts", 0);
            int licensedReaders = params.getIntParam("maxReaders", 0);

            //Full Designers
            LicensedProfile fd = new LicensedProfile("FULL_DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withLimit(licensedFullDesigners);
            ret.licensedProfiles.put(fd.profile, fd);

            //Advanced Analytics Designers
            LicensedProfile aad = new LicensedProfile("ADVANCED_ANALYTICS_DESIGNER").withAdminability().withAllCode().withNoAdvancedCoding().withBasicVisualML().withBasicLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withLimit(licensedAdvancedAnalyticsDesigners);
            aad.demotesFrom.add("FULL_DESIGNER");
            ret.licensedProfiles.put(aad.profile, aad);

            //Data Designers
            LicensedProfile dd = new LicensedProfile("DATA_DESIGNER").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualML().withOnlyLLMMeshPoweredRecipes().withFullProjectAccess().withReadWriteGovernAccess().withLimit(licensedDataDesigners);
            dd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            dd.demotesFrom.add("FULL_DESIGNER");
            ret.licensedProfiles.put(dd.profile, dd);

            //Governance Managers
            LicensedProfile gm = new LicensedProfile("GOVERNANCE_MANAGER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessAndDashboardWriteAndWikiWriteAndStoryWrite().withReadWriteGovernAccess().withLimit(licensedGovernanceManagers);
            // GOVERNANCE_MANAGER lists all three designer tiers. READER below lists the same three
            // but not GOVERNANCE_MANAGER.
            gm.demotesFrom.add("FULL_DESIGNER");
            gm.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            gm.demotesFrom.add("DATA_DESIGNER");
            ret.licensedProfiles.put(gm.profile, gm);

            //Readers
            LicensedProfile rd = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withLimit(licensedReaders);
            rd.demotesFrom.add("DATA_DESIGNER");
            rd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            rd.demotesFrom.add("FULL_DESIGNER");
            ret.licensedProfiles.put(rd.profile, rd);

            //Technical Accounts
            LicensedProfile ta = new LicensedProfile("TECHNICAL_ACCOUNT").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withLimit(licensedTechnicalAccounts);
            ret.licensedProfiles.put(ta.profile, ta);

            // READER is always created in this branch, so it is the fallback.
            ret.fallbackProfile = "READER";
        }
        else  if ("4".equals(licenseLimitsVersion)) {
            // The list is split on the whole "," string, so whitespace around the names is kept
            // and becomes part of each key prefix.
            String[] profiles = StringUtils.splitByWholeSeparator(params.getParam("users.profiles"), ",");
            for (String profile: profiles) {
                LicensedProfile lp = new LicensedProfile(profile);
                // Unlike the other reads in this loop, no default is passed for the limit.
                lp.licensedLimit = params.getIntParam("users.profiles." + profile + ".max");
                lp.mayAdmin = params.getBoolParam("users.profiles." + profile + ".mayAdmin", false);
                boolean legacyPythonFlag = params.getBoolParam("users.profiles." + profile + ".mayPython", false);
                boolean legacyJuliaFlag = params.getBoolParam("users.profiles." + profile + ".mayJulia", false);
                boolean legacyScalaFlag = params.getBoolParam("users.profiles." + profile + ".mayScala", false);
                boolean legacyRFlag = params.getBoolParam("users.profiles." + profile + ".mayR", false);
                // A profile is allowed regular code if any one of the four legacy language flags
                // is true. Example: only mayR=true gives true.
                boolean regularCodeAllowedByLegacyFlags = legacyPythonFlag || legacyJuliaFlag || legacyScalaFlag || legacyRFlag;
                // An explicit mayRegularCode key overrides the legacy flags. Without the key, the
                // value derived just above is used.
                lp.mayRegularCode = params.getBoolParam("users.profiles." + profile + ".mayRegularCode", regularCodeAllowedByLegacyFlags);
                lp.maySQL = params.getBoolParam("users.profiles." + profile + ".maySQL", true);
                // The next four defaults copy mayRegularCode, so they must be read after it.
                // Moving them earlier would make their defaults use the field's prior value
                // instead.
                lp.mayGitInProjectLibraries = params.getBoolParam("users.profiles." + profile + ".mayGitInProjectLibraries", lp.mayRegularCode);
                lp.mayWebapps = params.getBoolParam("users.profiles." + profile + ".mayWebapps", lp.mayRegularCode);
                lp.mayCodeStudios = params.getBoolParam("users.profiles." + profile + ".mayCodeStudios", lp.mayRegularCode);
                lp.mayWritePlugins = params.getBoolParam("users.profiles." + profile + ".mayWritePlugins", lp.mayRegularCode);
                lp.mayVisualML = params.getBoolParam("users.profiles." + profile + ".mayVisualML", false);
                // Advanced visual ML and EDA default to the mayVisualML value read on the line
                // above, so their order matters in the same way.
                lp.mayAdvancedVisualML = params.getBoolParam("users.profiles." + profile + ".mayAdvancedVisualML", lp.mayVisualML);
                lp.mayEDA = params.getBoolParam("users.profiles." + profile + ".mayEDA", lp.mayVisualML);
                lp.mayLLMMeshPoweredRecipes = params.getBoolParam("users.profiles." + profile + ".mayLLMMeshPoweredRecipes", true);
                lp.mayBasicLLMMesh = params.getBoolParam("users.profiles." + profile + ".mayBasicLLMMesh", true);
                lp.mayFullLLMMesh = params.getBoolParam("users.profiles." + profile + ".mayFullLLMMesh", true);
                lp.mayWriteDashboards = params.getBoolParam("users.profiles." + profile + ".mayWriteDashboards", true);
                lp.mayReadProjectContent = params.getBoolParam("users.profiles." + profile + ".mayReadProjectContent", false);
                lp.mayWriteProjectContent = params.getBoolParam("users.profiles." + profile + ".mayWriteProjectContent", false);
                // Wiki writing defaults to the project-write value, so a profile with
                // mayWriteProjectContent=true and no mayWriteWiki key can write wikis.
                lp.mayWriteWiki = params.getBoolParam("users.profiles." + profile + ".mayWriteWiki", lp.mayWriteProjectContent);
                lp.mayWriteStory = params.getBoolParam("users.profiles." + profile + ".mayWriteStory", true);
                lp.mayReadGovern = params.getBoolParam("users.profiles." + profile + ".mayReadGovern", true);
                lp.mayWriteGovern = params.getBoolParam("users.profiles." + profile + ".mayWriteGovern", false);
                // Blueprint creation defaults to mayWriteGovern, read just above.
                lp.mayCreateGovernBlueprints = params.getBoolParam("users.profiles." + profile + ".mayCreateGovernBlueprints", lp.mayWriteGovern);

                // Runs after every individual key has been read, so mayAll=true turns on every
                // flag in this list even when a specific key was explicitly false.
                if (params.getBoolParam("users.profiles." + profile + ".mayAll", false)) {
                    lp.mayCreateGovernBlueprints = true;
                    lp.mayWriteGovern = true;
                    lp.mayReadGovern = true;
                    lp.mayWriteStory = true;
                    lp.mayWriteWiki = true;
                    lp.mayWriteProjectContent = true;
                    lp.mayReadProjectContent = true;
                    lp.mayWriteDashboards = true;
                    lp.mayFullLLMMesh = true;
                    lp.mayBasicLLMMesh = true;
                    lp.mayLLMMeshPoweredRecipes = true;
                    lp.mayEDA = true;
                    lp.mayAdvancedVisualML = true;
                    lp.mayVisualML = true;
                    lp.mayWritePlugins = true;
                    lp.mayCodeStudios = true;
                    lp.mayWebapps = true;
                    lp.mayGitInProjectLibraries = true;
                    lp.maySQL = true;
                    lp.mayRegularCode = true;
                    lp.mayAdmin = true;
                }

                // The empty-string default splits into an empty array, so a profile without this
                // key gets an empty demotesFrom list. The new list replaces the one the
                // constructor created.
                String df = params.getParam("users.profiles." + profile + ".demotesFrom", "");
                lp.demotesFrom = Lists.newArrayList(StringUtils.splitByWholeSeparator(df, ","));

                ret.licensedProfiles.put(lp.profile, lp);
            }
            // The fallback name is taken as written. Nothing here checks that it matches one of
            // the profiles just added.
            ret.fallbackProfile = params.getParam("users.profiles.fallbackProfile");
        } else {
            // This is reached when no earlier condition matched. Only a warning is logged, and ret
            // keeps whatever profiles and fallback it already had.
            logger.warn("Could not parse license profile limits");
        }
    }

    /**
     * Idempotent: it searches the map's values by their profile field rather than by key. NONE is
     * added only if no stored profile already has that name, so repeated calls add it once.
     */
    public static void addNoneProfile(LicenseLimitsStatus ls) {
        boolean alreadyThere = ls.licensedProfiles.values().stream().anyMatch(p-> "NONE".equals(p.profile));
        if (!alreadyThere) {
            // NONE gets no admin, no code, no ML, no project access and no govern access. Its
            // limit is set to -1 on the next line.
            LicensedProfile none = new LicensedProfile("NONE").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoProjectAccess().withNoGovernAccess();
            none.licensedLimit = -1;
            ls.licensedProfiles.put(none.profile, none);
        }
    }

    /**
     * Null-safe substring test. Examples: "x-fy2023-1" matches, while null and
     * "data-analytics-fy2025-1" do not.
     */
    private static final boolean is2021OrFY23OrFY24StandardOffer(String standardOffer) {
        return standardOffer != null && (standardOffer.contains("-2021") || standardOffer.contains("-fy2023") || standardOffer.contains("-fy2024"));
    }

    /**
     * Used only for the warning logged when a license matches none of the known shapes.
     */
    private static Logger logger = Logger.getLogger("dku.licensing");

}
