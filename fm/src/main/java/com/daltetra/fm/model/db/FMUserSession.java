/*
 * JPA entity for one login session, keyed by its access token and owned by a user loaded eagerly;
 * it is the owning side of FMUser's sessions, so removing it from that set deletes it. It stores a
 * salt for XSRF tokens plus granted and refreshed times as plain longs set by callers.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity(name="fmusersession")
public class FMUserSession {

    @Id
    private String accessToken;

    @ManyToOne(fetch=FetchType.EAGER)
    private FMUser user;

    private String xsrfTokenSalt;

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
