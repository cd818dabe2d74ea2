/*
 * Type-specific channel settings; each implementation's encryptFields encrypts its own secret
 * field in place.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public interface IntegrationChannelParams {
    void encryptFields(PasswordEncryptionService symmetricCryptoService);
}
