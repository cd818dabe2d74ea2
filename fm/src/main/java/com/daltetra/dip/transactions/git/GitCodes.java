/*
 * Lists the message codes for Git operations, each pairing a readable title with a fixability
 * category. It exposes the title, the category and the constant's name as the code string through
 * the InfoMessage.MessageCode methods.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * The prefix alone does not mark a failure, since INFO_GIT_PUSH_NOTEBOOK_ERROR and
 * INFO_GIT_PULL_NOTEBOOK_ERROR carry failure titles under INFO_.
 */
public enum GitCodes implements InfoMessage.MessageCode {
    ERR_REMOTE_GIT_FAILED_UNSPECIFIED("An error happened with the remote Git repository", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_LOCAL_GIT_FAILED_UNSPECIFIED("An error happened with the local Git repository", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_REVERT_FAILED_CONFLICT("Can't revert: conflict", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_RESET_FAILED("Local repository could not be reset", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_COMMIT_FAILED("Changes could not be committed", InfoMessage.FixabilityCategory.IRRELEVANT),

    /**
     * Codes from here to ERR_GIT_PUSH_FAILED each name one Git command or remote step that did not
     * complete.
     */
    ERR_GIT_NO_HEAD("No HEAD exists on the Git repository", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_LIST_REFS_FAILED("Remote references can't be fetched", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_FETCH_FAILED("An error happened while fetching the repository", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_CLONE_FAILED("An error happened while cloning the repository", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_PATH_INVALID("The given repository path is invalid", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_CHECKOUT_FAILED("An error happened while checking out the specified reference", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_PULL_FAILED("An error happened while pulling out the repository", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_BRANCH_CREATION_FAILED("An error happened while creating the specified branch", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_REV_PARSE_FAILED("An error happened while running rev-parse", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_REV_LIST_FAILED("An error happened while running rev-list", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_LOG_FAILED("An error happened while running log", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_BRANCH_UPSTREAM_FAILED("An error happened while setting upstream the specified branch", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_DELETE_UNMERGED_BRANCH_FAILED("The specified branch cannot be deleted as it contains unmerged changes.", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_ADD_REMOTE_FAILED("An error happened while adding a remote", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_REMOTE_SET_URL_FAILED("An error happened while setting the URL on a remote", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_RM_REMOTE_FAILED("An error happened while removing a remote",  InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_BRANCH_FAILED("An error happened with the git branching", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_PUSH_FAILED("An error happened while pushing", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_URL_DOES_NOT_MATCH_WHITELIST("The URL you are trying to clone does not match the instance whitelist", InfoMessage.FixabilityCategory.IRRELEVANT),

    ERR_GIT_REBASE_FAILED("An error happened while rebasing", InfoMessage.FixabilityCategory.IRRELEVANT),

    /**
     * Outcome codes for push, pull, fetch, checkout and pull abort, plus one for a library whose
     * conflicts remain.
     */
    INFO_GIT_PUSH_OK("Git push succeeded", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PUSH_CONFLICTING_FILE("File in conflict", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_OK("Git pull succeeded",InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_FETCH_OK("Git fetch succeeded", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_CHECKOUT_BRANCH_OK("Git checkout succeeded",InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_ALREADY_UP_TO_DATE("Already up to date.",InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_LIBRARY_STILL_HAVE_CONFLICT("Library still have conflict",InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_ABORT_OK("Git pull abort succeeded",InfoMessage.FixabilityCategory.IRRELEVANT),

    /**
     * The only two codes whose fixability is not IRRELEVANT: a bad reference path is USER_CONFIG
     * and a malformed external libraries JSON file is DATA.
     */
    ERR_INVALID_GIT_REF_PATH("Invalid Git reference path", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_MALFORMED_EXT_LIBS_JSON("Malformed external libraries JSON file", InfoMessage.FixabilityCategory.DATA),
    /**
     * A success and failure pair for reference updates.
     */
    INFO_GIT_REF_UPDATE_OK("Git reference update succeeded",InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_REF_UPDATE_FAILED("Git reference update failed",InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_GIT_LIST_FILES_FAILED("Git files cannot be listed", InfoMessage.FixabilityCategory.IRRELEVANT),

    /**
     * Notebook push and pull each have three outcomes: success, no modification against the remote
     * so nothing transferred, and failure.
     */
    INFO_GIT_PUSH_NOTEBOOK_OK("Successfully pushed the notebook", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PUSH_NOTEBOOK_NO_MODIFICATION("No modification were detected compared to the remote version, did not push the notebook", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PUSH_NOTEBOOK_ERROR("Failed to push the notebook", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_NOTEBOOK_OK("Successfully pulled the notebook", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_NOTEBOOK_NO_MODIFICATION("No modification were detected compared to the remote version, did not pull the notebook", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_NOTEBOOK_ERROR("Failed to pull the notebook", InfoMessage.FixabilityCategory.IRRELEVANT),
    /**
     * The semicolon ends the constants, and a new code goes before it with both a title and a
     * category.
     */
    ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS("Target branch does not contain a valid project configuration", InfoMessage.FixabilityCategory.IRRELEVANT);





    /**
     * Set only by the constructor and final, so each code's title and category stay fixed.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    /**
     * Runs once per constant when the enum class is initialized, taking the two arguments from the
     * constant's declaration.
     */
    GitCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's name, e.g. "ERR_GIT_PUSH_FAILED", so renaming a
        // constant changes the code string callers receive.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        // Returns the title from the constant's declaration, e.g. "Git push succeeded" for
        // INFO_GIT_PUSH_OK.
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        // IRRELEVANT for every code except the two noted above.
        return fixability;
    }
}
