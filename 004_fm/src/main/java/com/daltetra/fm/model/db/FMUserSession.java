/*
 * JPA entity for a login session, keyed by its access token. It holds the user (loaded eagerly), a
 * salt for the XSRF token, and two timestamps, granted and refreshed. It has accessors only; how
 * the salt is used and how the timestamps are compared is up to callers.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity(name = "fmusersession")
public class FMUserSession {
    @Id
    private String accessToken;

    @ManyToOne(fetch = FetchType.EAGER)
    private FMUser user;

    private String xsrfTokenSalt;

    /**
     * Both timestamps are primitive longs, so each reads 0 until a value is set.
     */
    private long granted;

    private long refreshed;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public FMUser getUser() {
        return user;
    }

    public void setUser(FMUser user) {
        this.user = user;
    }

    public String getXsrfTokenSalt() {
        return xsrfTokenSalt;
    }

    public void setXsrfTokenSalt(String xsrfTokenSalt) {
        this.xsrfTokenSalt = xsrfTokenSalt;
    }

    public long getGranted() {
        return granted;
    }

    public void setGranted(long granted) {
        this.granted = granted;
    }

    public long getRefreshed() {
        return refreshed;
    }

    public void setRefreshed(long refreshed) {
        this.refreshed = refreshed;
    }
}
