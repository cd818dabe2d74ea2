/*
 * Exposes the AuthCtx an object acts for; UserEditable adds a setter.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

public interface UserAware {
    AuthCtx getUser();
}
