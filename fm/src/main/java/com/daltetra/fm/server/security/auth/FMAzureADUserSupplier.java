/*
 * Supplies Azure AD users from the FM settings. The Spring constructor starts from the current
 * settings, then on each settings-change event replaces them and calls the refresh hook. The
 * second constructor keeps whatever settings it is given and never subscribes. The proxy is read
 * again on every call.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.azure.AzureADUserSupplier;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.fm.server.services.PubSubService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Azure AD users, with the FM settings (kept current when they are saved, or the given ones, to test them)
 * and the FM proxy.
 */
@Service
public class FMAzureADUserSupplier extends AzureADUserSupplier {
    @Autowired
    public FMAzureADUserSupplier(PasswordEncryptionService passwordEncryptionService, PubSubService pubSubService) {
        // Chaining to the settings constructor comes first; only this constructor subscribes, so
        // instances built with given settings never pick up saved changes.
        this(passwordEncryptionService, FMApp.getFMSettingsUnsafe().azureADSettings);
        pubSubService.subscribe(GeneralSettingsChangedEvent.NAME, (GeneralSettingsChangedEvent event) -> {
            this.azureADSettings = event.newSettings.azureADSettings;
            // Runs after the field is replaced, so the refresh sees the new settings.
            onRefreshSettings();
        });
    }

    public FMAzureADUserSupplier(PasswordEncryptionService passwordEncryptionService, AzureADSettings azureADSettings) {
        super(passwordEncryptionService);
        this.azureADSettings = azureADSettings;
    }

    @Override
    public ProxySettings getProxySetting() {
        // Not cached: each call reads the current FM settings, so a saved proxy change takes
        // effect without waiting for an event.
        return FMApp.getFMSettingsUnsafe().proxySettings;
    }
}
