/*
 * Holder of a login redirect with public fields; the one-argument constructor leaves state null.
 */
package com.daltetra.dip.security.sso;

/**
 * Where the browser goes to log in, and the state the identity provider sends back.
 */
public class SSORedirectURL {
    public String url;
    public String state;

    public SSORedirectURL(String url) {
        this.url = url;
    }

    public SSORedirectURL(String url, String state) {
        this.url = url;
        this.state = state;
    }
}
