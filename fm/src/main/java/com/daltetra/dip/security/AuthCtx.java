package com.daltetra.dip.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Caller identity: how it authenticated, the real user behind it, and the chain of contexts it
 * came through.
 */
public abstract class AuthCtx {

    /**
     * Leaves authSource null, unlike the protected constructor, which rejects null.
     */
    public AuthCtx() {
        authSource = null;
    }


    /**
     * via and userGroups become new collections and apiKey is deep-copied. Other fields are shared
     * references. immediateParent is not copied, so a copy has no parent.
     */
    public AuthCtx(AuthCtx authCtx) {
        this.via = new ArrayList<>(authCtx.via);
        this.authSource = authCtx.authSource;
        this.realUserLogin = authCtx.realUserLogin;
        this.realUserEmail = authCtx.realUserEmail;
        this.userGroups = authCtx.userGroups != null ? Sets.newHashSet(authCtx.userGroups) : null;
        this.userAccessToken = authCtx.userAccessToken;
        this.userProfile = authCtx.userProfile;
        this.apiKey = authCtx.apiKey != null ? authCtx.apiKey.deepCopy() : null;
    }

    /**
     * Returns a deep copy of the current AuthCtx with stripped parents
     */
    public abstract AuthCtx deepCopy();

    public enum AuthSource {
        /** User logged in from the UI */
        USER_FROM_UI,

        /** User has authenticated with a personal API key */
        PERSONAL_API_KEY,

        /** Token is a Global configurable API key */
        CONFIGURABLE_API_KEY_GLOBAL,

        /** Token is a per-project configurable API key */
        CONFIGURABLE_API_KEY_PROJECT,

        NONE;

    }

    protected AuthCtx(AuthSource authSource) {
        // Throws NullPointerException on null.
        this.authSource = Preconditions.checkNotNull(authSource);
    }

    /**
     * Where did we get auth, eg session, forwarded header, API key ?
     */
    protected final AuthSource authSource;

    /**
     * Names to use in logs to trace provenience
     */
    protected List<String> via = new ArrayList<String>();

    public AuthSource getAuthSource() {
        return this.authSource;
    }

    public abstract String getIdentifier();

    public String getAssociatedDSSUserOrIdentifier() {
        String associated = getAssociatedDSSUser();
        // Falls back to the identifier when no DSS user is associated.
        return associated != null ? associated : getIdentifier();
    }

    // Login associated to personal API key or user
    protected String realUserLogin;
    // Email associated to personal API key or user
    protected String realUserEmail;

    // Set of groups associated to user or personal API key
    protected Set<String> userGroups;

    // Access token of the user logged in from the UI
    protected transient String userAccessToken;

    protected String userProfile;

    protected APIKeyBase apiKey;

    /**
     * Only UI users and personal API keys carry groups. The asserts in getGroups and isInGroup run
     * only when assertions are enabled, so check this first.
     */
    public boolean isGroupsAware() {
        return this.authSource == AuthSource.USER_FROM_UI || this.authSource == AuthSource.PERSONAL_API_KEY;
    }

    public Set<String> getGroups() {
        assert (this.authSource == AuthSource.USER_FROM_UI || this.authSource == AuthSource.PERSONAL_API_KEY);
        assert (this.userGroups != null);
        return this.userGroups;
    }

    public boolean isInGroup(String group) {
        assert (this.authSource == AuthSource.USER_FROM_UI || this.authSource == AuthSource.PERSONAL_API_KEY);
        assert (this.userGroups != null);
        return this.userGroups.contains(group);
    }

    public String toString() {
        String base = null;
        if (authSource != null) switch (authSource) {
        case CONFIGURABLE_API_KEY_GLOBAL:
        case CONFIGURABLE_API_KEY_PROJECT:
            // Configurable and personal key sources need apiKey to be set here.
            base = "api:" + this.apiKey.id;
            break;
        case NONE:
            base = "NONE";
            break;
        case PERSONAL_API_KEY:
            base = "papi:" + this.apiKey.id + ":" + this.getAssociatedDSSUser();
            break;
        case USER_FROM_UI:
            base = "user:" + this.getAssociatedDSSUser();
            break;
        }

        String repr = "<AC:" + base;
        // Entries are joined, e.g. via ["a","b"] gives "<AC:user:x via: a,via: b>".
        if(this.via.size()>0) {
            repr = repr + " via: " + StringUtils.join(this.via,",via: ");
        }

        return repr + ">";
    }

    public String getAccessToken() {
        // Checked only with assertions enabled. Otherwise the token is returned whatever the
        // source, and it may be null.
        assert (authSource == AuthSource.USER_FROM_UI);
        return userAccessToken;
    }

    public void addVia(String via) {
        // Prepends, so the most recently added hop comes first.
        this.via.add(0, via);
    }

    public void addParent(AuthCtx parent) {
        this.immediateParent = parent;
        // Result order is the parent's vias, then the parent identifier, then earlier own vias.
        // For example, parent.via [p1] and own [x] give [p1, parentId, x].
        this.via.add(0, parent.getIdentifier());
        // The parent might have multiple vias, let's copy everything
        this.via.addAll(0, parent.via);
    }

    protected AuthCtx immediateParent;

    public AuthCtx getImmediateParent() {
        return this.immediateParent;
    }

    public List<String> getVia() {
        return via;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public String getUserEmail() {
        return realUserEmail;
    }

    public abstract AuthCtx refresh() throws IOException, DKUSecurityException;

    public abstract String getAssociatedDSSUser();

    public abstract String getAssociatedDSSUserMand() throws DKUSecurityException;

    public abstract String getAssociatedDSSUserMandNoExc();

    public abstract String getDSSUserForImpersonation();

    public abstract void failIfNoSafeCode(String operationDescription) throws UnauthorizedException;

    public abstract void failIfNoUnsafeCode(String operationDescription) throws UnauthorizedException;

    public abstract boolean isSafeCodeAllowed();

    public abstract boolean isUnsafeCodeAllowed();

    public abstract boolean isAdmin();
}
