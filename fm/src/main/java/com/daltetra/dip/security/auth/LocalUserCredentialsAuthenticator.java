/*
 * Authenticates users against locally stored passwords inside a read transaction. It exposes fixed
 * settings: always enabled, authentication on, type LOCAL, the type's default order, and no
 * authorized groups. On success it returns a LOCAL identity for the login.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalUserCredentialsAuthenticator implements UserCredentialsAuthenticator {
    /**
     * One fixed instance is returned on every call; none of its values can be configured.
     */
    private final UserCredentialsAuthenticatorSettings userCredentialsAuthenticatorSettings = new UserCredentialsAuthenticatorSettings() {
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public Integer getOrder() {
            return getUserSourceType().getDefaultOrder();
        }

        @Override
        public boolean isAuthenticationEnabled() {
            return true;
        }

        @Override
        public UserSourceType getUserSourceType() {
            return UserSourceType.LOCAL;
        }

        @Override
        public Set<String> getAuthorizedGroups() {
            return Collections.emptySet();
        }
    };

    protected TransactionService transactionService;
    protected DkuUsersService usersService;

    @Autowired
    public LocalUserCredentialsAuthenticator(TransactionService transactionService, DkuUsersService usersService) {
        this.transactionService = transactionService;
        this.usersService = usersService;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        return userCredentialsAuthenticatorSettings;
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure, UserAuthenticationException {
        // Reuses the current transaction or begins a read one, and try-with-resources closes it
        // after the password check.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            if (!usersService.checkPassword(login, password)) {
                // A wrong password is reported as a user error, separate from the server failure
                // below.
                throw new UserAuthenticationException("Invalid password");
            }
        } catch (IOException | CodedException e) {
            // IOException or CodedException raised during the check become a
            // ServerAuthenticationFailure, with the cause kept.
            throw new ServerAuthenticationFailure("Could not verify user local credentials", e);
        }
        // The identity holds the login exactly as given, with no normalization.
        return new UserIdentity(UserSourceType.LOCAL, login);
    }
}
