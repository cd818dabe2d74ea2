/*
 * Callback contract for login, login failure and logout events, split by login kind:
 * password-based, SSO and no-login.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.AuthCtx;

import jakarta.servlet.http.HttpServletRequest;

public interface DkuLoginEventService {

    public void onLoginError(String remoteHost);

    public void onPasswordBasedLoginSuccess(HttpServletRequest req, DkuUser user) throws Exception;

    public void onSSOLoginSuccess(DkuUser user);

    public void onNoLoginLoginSuccess(DkuUser user);

    public void onLogout(AuthCtx authCtx);
}
