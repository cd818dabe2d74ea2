/*
 * A UserAware whose AuthCtx can be replaced through setUser.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

public interface UserEditable extends UserAware {
    void setUser(AuthCtx user);
}
