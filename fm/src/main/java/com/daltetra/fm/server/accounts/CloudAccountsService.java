/*
 * Manages a tenant's cloud account records for AWS, Azure and GCP: it converts stored entities to
 * DTOs for the UI, and creates, updates and deletes them. Secret fields reach DTOs only as the
 * HIDDEN_SECRET mask or as an empty string. On save, setupSecretsIfNeeded swaps masks coming back
 * from the client for the stored values before the credentials are tested. assignFromDto is the
 * single place where DTO values are written onto an entity, and it encrypts secrets with the
 * tenant key when isAbleToEncryptUsingTenantMasterKey allows it. Writes go through a read-write
 * transaction from DatabaseAccessService that is committed explicitly.
 */
package com.daltetra.fm.server.accounts;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.fm.cloud.CloudCredentialsTestService;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CloudAccountsService {

    /**
     * This mask is sent in place of any stored secret. checkNotMarker treats any string made only
     * of asterisks, this one included, as "unchanged" when it comes back.
     */
    private static final String HIDDEN_SECRET = "************";

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private CloudCryptoService cryptoService;

    @Autowired
    private CloudCredentialsTestService cloudCredentialsTestService;

    /**
     * Builds the UI view of one account. authenticationMode holds the name of whichever mode is
     * set; when several clouds have one, the later check wins, so GCP beats Azure and Azure beats
     * AWS. Each secret becomes HIDDEN_SECRET when a value is stored and "" when not, so the client
     * learns only whether it exists.
     */
    public CloudAccountDTO convertToDto(Tenant tenant, CloudAccount account) {
        CloudAccountDTO cloudCredentialsDTO = new CloudAccountDTO();

        cloudCredentialsDTO.id = account.getId();
        cloudCredentialsDTO.label = account.getLabel();
        cloudCredentialsDTO.description = account.getDescription();
        cloudCredentialsDTO.cloudTags = CloudTagList.fromJSON(account.getCloudTags());

        if (account.getAwsAuthenticationMode() != null) {
            cloudCredentialsDTO.authenticationMode = account.getAwsAuthenticationMode().name();
        }
        if (account.getAzureAuthenticationMode() != null) {
            cloudCredentialsDTO.authenticationMode = account.getAzureAuthenticationMode().name();
        }
        if (account.getGcpAuthenticationMode() != null) {
            cloudCredentialsDTO.authenticationMode = account.getGcpAuthenticationMode().name();
        }

        cloudCredentialsDTO.awsAuthenticationMode = account.getAwsAuthenticationMode();
        // Example: a stored external ID "x" gives "************", while null or "" gives "".
        cloudCredentialsDTO.awsIAMRoleExternalId = StringUtils.isNotEmpty(account.getAwsIAMRoleExternalId()) ? HIDDEN_SECRET
                : "";
        cloudCredentialsDTO.awsIAMRoleARN = account.getAwsIAMRoleARN();
        cloudCredentialsDTO.awsAccessKeyId = account.getAwsAccessKeyId();
        cloudCredentialsDTO.awsSecretAccessKey = StringUtils.isNotBlank(account.getAwsSecretAccessKey()) ? HIDDEN_SECRET
                : "";

        cloudCredentialsDTO.azureAuthenticationMode = account.getAzureAuthenticationMode();
        cloudCredentialsDTO.azureEnvironment = account.getAzureEnvironment();
        cloudCredentialsDTO.azureSubscription = account.getAzureSubscription();
        cloudCredentialsDTO.azureTenantId = account.getAzureTenantId();
        cloudCredentialsDTO.azureManagedIdentityId = account.getAzureManagedIdentityId();
        cloudCredentialsDTO.azureClientId = account.getAzureClientId();
        cloudCredentialsDTO.azureCertificatePath = account.getAzureCertificatePath();
        cloudCredentialsDTO.azureCertificatePassword = StringUtils.isNotBlank(account.getAzureCertificatePassword()) ? HIDDEN_SECRET : "";
        cloudCredentialsDTO.azureClientId = account.getAzureClientId();
        cloudCredentialsDTO.azureSecret = StringUtils.isNotBlank(account.getAzureSecret()) ? HIDDEN_SECRET : "";
        // The FM app's Azure client id comes from global settings rather than the account, and is
        // left unset when no Azure settings exist.
        if (FMApp.getFMSettingsUnsafe().azureSettings != null) {
            cloudCredentialsDTO.azureFMAppClientId = FMApp.getFMSettingsUnsafe().azureSettings.clientId;
        }
        cloudCredentialsDTO.azureImageResourceGroup = account.getAzureImageResourceGroup();

        cloudCredentialsDTO.gcpAuthenticationMode = account.getGcpAuthenticationMode();
        cloudCredentialsDTO.gcpProjectId = account.getGcpProjectId();
        cloudCredentialsDTO.gcpServiceAccountKey = StringUtils.isNotBlank(account.getGcpServiceAccountKeyOrKeyPath()) ? HIDDEN_SECRET : "";

        // nbNetworks counts this tenant's virtual networks that reference the account, with one
        // count query per converted account. delete runs the same query to refuse removal.
        cloudCredentialsDTO.nbNetworks = dbService.getSingleResult(Long.class, "SELECT count(*) from virtualnetwork vn where vn.tenant=?1 and vn.cloudAccount=?2", tenant, account).intValue();

        return cloudCredentialsDTO;
    }

    public List<CloudAccount> getAccounts(Tenant tenant) {
        // Returns every account of the tenant, in whatever order the query yields, and an empty
        // list when there are none.
        return dbService.listResults(CloudAccount.class, "SELECT a from cloudaccount a where a.tenant=?1", tenant);
    }

    public List<CloudAccountDTO> list(Tenant tenant) {
        // Each account goes through convertToDto, so listing N accounts runs N network-count
        // queries.
        return getAccounts(tenant).stream().map(cloudAccount -> convertToDto(tenant, cloudAccount)).collect(Collectors.toList());
    }

    public CloudAccountDTO getAccountDTO(Tenant tenant, String accountId) {
        return convertToDto(tenant, getAccountMandatory(tenant, accountId));
    }

    /**
     * Matches id and tenant together and throws IllegalArgumentException instead of returning
     * null. Example: an id that exists only under another tenant gives the same "Unknown account"
     * error as a missing one.
     */
    public CloudAccount getAccountMandatory(Tenant tenant, String accountId) {
        CloudAccount cloudAccount = dbService.getSingleResult(CloudAccount.class, "SELECT a from cloudaccount a where a.id=?1 AND a.tenant=?2", accountId, tenant);

        if (cloudAccount == null) {
            throw new IllegalArgumentException(String.format("Unknown account: accountId=%s", accountId));
        }
        return cloudAccount;
    }

    public CloudAccountDTO create(Tenant tenant, CloudAccountDTO dto) throws Exception {
        CloudAccount account = new CloudAccount();
        // New ids are "account-" followed by the result of SecretKeyGenerator.generate(12); any id
        // sent in the DTO is ignored.
        account.setId("account-" + SecretKeyGenerator.generate(12));
        account.setTenant(tenant);

        // Values, including encrypted secrets when possible, are written onto the new entity
        // first. The credential test then reads the DTO, which still holds the plain values the
        // client sent.
        assignFromDto(account, dto);

        // test credentials before saving them
        cloudCredentialsTestService.testCredentials(tenant, dto, cryptoService);

        // The entity is persisted only after the test returns, so a throwing test leaves nothing
        // stored. The try-with-resources closes the transaction whether or not commit is reached.
        try (DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            t.getThreadEM().persist(account);
            t.commit();
        }

        // The returned DTO is rebuilt from the saved entity, so its secrets come back masked.
        return convertToDto(tenant, account);
    }

    public CommandResult delete(Tenant tenant, String accountId) {
        CloudAccount account = getAccountMandatory(tenant, accountId);

        if (account == null) {
            throw new IllegalArgumentException("Account does not exists. It may have already been deleted.");
        } else {
            // Refuses deletion while any virtual network of this tenant references the account.
            // Example: one remaining network gives nbNetworks = 1 and an IllegalArgumentException,
            // and nothing is removed.
            int nbNetworks = dbService.getSingleResult(Long.class, "SELECT count(*) from virtualnetwork vn where vn.tenant=?1 and vn.cloudAccount=?2", tenant, account).intValue();
            if (nbNetworks > 0) {
                throw new IllegalArgumentException("Account still in use by some networks. It cannot be deleted.");
            }

            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                rwt.getThreadEM().remove(account);
                rwt.commit();
            }
        }

        // Reached only after the commit; failures surface as exceptions rather than as an
        // unsuccessful result.
        return CommandResult.withSuccess(true);
    }

    /**
     * Modify the account with ID = dto.id with the parameters of the passed DTO
     *
     * @return the updated cloud account converted to a dto
     */
    public CloudAccountDTO save(Tenant tenant, CloudAccountDTO dto) throws Exception {
        // Throws for an unknown id or one owned by another tenant, so the steps below always work
        // on an existing account of this tenant.
        CloudAccount account = getAccountMandatory(tenant, dto.id);

        if (account == null) {
            throw new IllegalArgumentException(String.format("Unknown account: accountId=%s", dto.id));
        }

        // replace default values by existing values if the field has not been modified
        setupSecretsIfNeeded(account, dto);

        // The order matters. Masks were just replaced by stored values, so the test sees real
        // secrets. assignFromDto runs after the test, so a throwing test leaves the entity's
        // fields untouched.
        cloudCredentialsTestService.testCredentials(tenant, dto, cryptoService);
        assignFromDto(account, dto);

        try (DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            t.getThreadEM().persist(account);
            t.commit();
        }

        return convertToDto(tenant, account);
    }

    /**
     * Handle the encryption settings update
     *
     * @return always true
     */
    public boolean updateEncryption(CloudAccount account, Tenant current, Tenant updated) {
        // Encryption is enabled when the tenant can encrypt. When the current tenant can encrypt,
        // each non-blank secret is first decrypted with it; when the updated tenant can encrypt,
        // each non-blank secret is then passed through encrypt with that tenant. Always returns true.
        boolean wasEncryptionEnabled = cryptoService.isAbleToEncrypt(current);
        boolean isNowEncryptionEnabled = cryptoService.isAbleToEncrypt(updated);

        // Decrypting before encrypting moves secrets from the current tenant's key to the updated
        // one. If both can encrypt, secrets are re-encrypted under the updated tenant; if only the
        // current one can, they end up in clear; if only the updated one can, clear values get
        // encrypted; if neither can, nothing changes.
        if (wasEncryptionEnabled) {
            // AWS
            if (StringUtils.isNotBlank(account.getAwsSecretAccessKey())) {
                account.setAwsSecretAccessKey(cryptoService.decrypt(current, account.getAwsSecretAccessKey()));
            }
            if (StringUtils.isNotBlank(account.getAwsIAMRoleExternalId())) {
                account.setAwsIAMRoleExternalId(cryptoService.decrypt(current, account.getAwsIAMRoleExternalId()));
            }

            // GCP
            if (StringUtils.isNotBlank(account.getGcpServiceAccountKeyOrKeyPath())) {
                // The GCP value is read through getGcpServiceAccountKeyOrKeyPath and written
                // through setGcpServiceAccountKey, the same pair assignFromDto uses.
                account.setGcpServiceAccountKey(cryptoService.decrypt(current, account.getGcpServiceAccountKeyOrKeyPath()));
            }

            // Azure
            if (StringUtils.isNotBlank(account.getAzureSecret())) {
                account.setAzureSecret(cryptoService.decrypt(current, account.getAzureSecret()));
            }
            if (StringUtils.isNotBlank(account.getAzureCertificatePassword())) {
                account.setAzureCertificatePassword(cryptoService.decrypt(current, account.getAzureCertificatePassword()));
            }
        }

        // This block works on the values the block above produced, so it must stay after it.
        // Otherwise the updated key would be applied to values still encrypted under the current
        // one.
        if (isNowEncryptionEnabled) {

            // AWS
            if (StringUtils.isNotBlank(account.getAwsSecretAccessKey())) {
                account.setAwsSecretAccessKey(cryptoService.encrypt(updated, account.getAwsSecretAccessKey()));
            }
            if (StringUtils.isNotBlank(account.getAwsIAMRoleExternalId())) {
                account.setAwsIAMRoleExternalId(cryptoService.encrypt(updated, account.getAwsIAMRoleExternalId()));
            }

            // GCP
            if (StringUtils.isNotBlank(account.getGcpServiceAccountKeyOrKeyPath())) {
                account.setGcpServiceAccountKey(cryptoService.encrypt(updated, account.getGcpServiceAccountKeyOrKeyPath()));
            }

            // Azure
            if (StringUtils.isNotBlank(account.getAzureSecret())) {
                account.setAzureSecret(cryptoService.encrypt(updated, account.getAzureSecret()));
            }
            if (StringUtils.isNotBlank(account.getAzureCertificatePassword())) {
                account.setAzureCertificatePassword(cryptoService.encrypt(updated, account.getAzureCertificatePassword()));
            }
        }

        return true;
    }

    /**
     *
     * Take the secrets from the FM database and set it as default in a {@link CloudAccountDTO} in order to not remove the
     * secrets from the FM database each time all secrets are not replaced
     *
     * @param account {@link CloudAccount} to get secrets from
     * @param dto {@link CloudAccountDTO} passed by the client
     */
    private void setupSecretsIfNeeded(CloudAccount account, CloudAccountDTO dto) {

        // In assignFromDto this same global flag decides whether secrets are stored encrypted.
        // Here it is taken to mean the stored values are ciphertext and must be decrypted.
        boolean ableToEncrypt = cryptoService.isAbleToEncryptUsingTenantMasterKey();

        // AWS
        if (!StringUtils.isEmpty(dto.awsSecretAccessKey)) {
            // A non-empty value that fails checkNotMarker is a mask or whitespace only, and it is
            // replaced by the stored secret. Null or "" is left as it is, and any other value is a
            // new secret kept as sent. Example: "************" becomes the stored value, "newKey"
            // stays, and "" stays "".
            if (!checkNotMarker(dto.awsSecretAccessKey)) {
                // masked secret means no change in the GUI, so take it from the database
                if (ableToEncrypt) {
                    // Decrypts with the account's own tenant, giving the plain secret that
                    // testCredentials and then assignFromDto expect.
                    dto.awsSecretAccessKey = cryptoService.decrypt(account.getTenant(), account.getAwsSecretAccessKey());
                } else {
                    dto.awsSecretAccessKey = account.getAwsSecretAccessKey();
                }
            }
        }

        if (!StringUtils.isEmpty(dto.awsIAMRoleExternalId)) {
            if (!checkNotMarker(dto.awsIAMRoleExternalId)) {
                if (ableToEncrypt) {
                    dto.awsIAMRoleExternalId = cryptoService.decrypt(account.getTenant(), account.getAwsIAMRoleExternalId());
                } else {
                    dto.awsIAMRoleExternalId = account.getAwsIAMRoleExternalId();
                }
            }
        }

        // AZURE
        if (!StringUtils.isEmpty(dto.azureSecret)) {
            if (!checkNotMarker(dto.azureSecret)) {
                if (ableToEncrypt) {
                    dto.azureSecret = cryptoService.decrypt(account.getTenant(), account.getAzureSecret());
                } else {
                    dto.azureSecret = account.getAzureSecret();
                }
            }
        }
        if (!StringUtils.isEmpty(dto.azureCertificatePassword)) {
            if (!checkNotMarker(dto.azureCertificatePassword)) {
                if (ableToEncrypt) {
                    dto.azureCertificatePassword = cryptoService.decrypt(account.getTenant(), account.getAzureCertificatePassword());
                } else {
                    dto.azureCertificatePassword = account.getAzureCertificatePassword();
                }
            }
        }

        // GCP
        if (!StringUtils.isEmpty(dto.gcpServiceAccountKey)) {
            // The GCP field holds either a key or a key path, and both are read through
            // getGcpServiceAccountKeyOrKeyPath.
            if (!checkNotMarker(dto.gcpServiceAccountKey)) {
                if (ableToEncrypt) {
                    dto.gcpServiceAccountKey = cryptoService.decrypt(account.getTenant(), account.getGcpServiceAccountKeyOrKeyPath());
                } else {
                    dto.gcpServiceAccountKey = account.getGcpServiceAccountKeyOrKeyPath();
                }
            }
        }
    }

    /**
     * Returns true only for a non-blank string that still has a character left after every '*' is
     * removed. Examples: "abc" and "a*b" give true; "***", "", "  " and null give false.
     */
    private boolean checkNotMarker(String text) {
        return StringUtils.isNotBlank(text) && !text.replaceAll("\\*", "").isEmpty();
    }

    /**
     * Builds a new, unpersisted entity for the tenant from a DTO. No id is assigned and no
     * credentials are tested; masked or empty secrets simply stay unset.
     */
    public CloudAccount toEntity(CloudAccountDTO dto, Tenant tenant) {
        CloudAccount cloudAccount = new CloudAccount();
        cloudAccount.setTenant(tenant);
        assignFromDto(cloudAccount, dto);

        return cloudAccount;
    }

    /**
     * This is the core method to assign the values from a {@link CloudAccountDTO} to a {@link CloudAccount}.
     *
     * Masked secrets in the DTO leave the stored secrets unchanged.
     *
     * @param account {@link CloudAccount} to assign to
     * @param dto DTO to take values from
     */
    private void assignFromDto(CloudAccount account, CloudAccountDTO dto) {
        // Read once per call and applied to every secret below. When true, each new secret is
        // stored as cryptoService.encrypt with the account's tenant; otherwise it is stored as
        // sent.
        boolean ableToEncrypt = cryptoService.isAbleToEncryptUsingTenantMasterKey();

        account.setLabel(dto.label);
        account.setDescription(dto.description);
        // Tags are stored as a JSON string and turned back into a CloudTagList by convertToDto.
        account.setCloudTags(CloudTagList.toJSON(dto.cloudTags));

        // Non-secret fields are copied as sent, so a null in the DTO clears the stored value.
        account.setAwsAuthenticationMode(dto.awsAuthenticationMode);
        account.setAwsIAMRoleARN(dto.awsIAMRoleARN);
        account.setAwsAccessKeyId(dto.awsAccessKeyId);
        // A secret is written only when the DTO holds a real value. A mask, "", a blank string or
        // null leaves the stored secret as it was.
        if (checkNotMarker(dto.awsSecretAccessKey)) {
            if (StringUtils.isNotEmpty(dto.awsSecretAccessKey)) {
                if (ableToEncrypt) {
                    account.setAwsSecretAccessKey(cryptoService.encrypt(account.getTenant(), dto.awsSecretAccessKey));
                } else {
                    account.setAwsSecretAccessKey(dto.awsSecretAccessKey);
                }
            } else {
                // the secret access key is empty
                if (ableToEncrypt && !account.isEncrypted()
                        && StringUtils.isNotEmpty(account.getAwsSecretAccessKey())) {
                    // the stored secret is still in clear, encrypt it
                    account.setAwsSecretAccessKey(cryptoService.encrypt(account.getTenant(), account.getAwsSecretAccessKey()));
                }
            }
        }

        // The external ID is stored only in IAM_ROLE mode with a real value. Otherwise a null or
        // "" value clears it, while a mask, or a value sent with another mode, keeps the stored
        // one. Example: IAM_ROLE with "abc" stores "abc", encrypted when possible; another mode
        // with "abc" keeps the old value.
        if (dto.awsAuthenticationMode == CloudAccount.AWSAuthenticationMode.IAM_ROLE && checkNotMarker(dto.awsIAMRoleExternalId)) {
            if (StringUtils.isNotEmpty(dto.awsIAMRoleExternalId)) {
                if (ableToEncrypt) {
                    account.setAwsIAMRoleExternalId(cryptoService.encrypt(account.getTenant(), dto.awsIAMRoleExternalId));
                } else {
                    account.setAwsIAMRoleExternalId(dto.awsIAMRoleExternalId);
                }
            } else {
                if (ableToEncrypt && !account.isEncrypted()
                        && StringUtils.isNotEmpty(account.getAwsIAMRoleExternalId())) {
                    account.setAwsIAMRoleExternalId(cryptoService.encrypt(account.getTenant(), account.getAwsIAMRoleExternalId()));
                }
            }
        } else if (StringUtils.isEmpty(dto.awsIAMRoleExternalId)) {
            // The external ID is empty, clear it
            account.setAwsIAMRoleExternalId(null);
        }

        // Azure identity fields are copied as sent; the subscription may be overwritten by the two
        // steps below.
        account.setAzureAuthenticationMode(dto.azureAuthenticationMode);
        account.setAzureEnvironment(dto.azureEnvironment);
        account.setAzureSubscription(dto.azureSubscription);
        account.setAzureTenantId(dto.azureTenantId);
        account.setAzureManagedIdentityId(dto.azureManagedIdentityId);

        // If the Azure subscription is empty, take the one of the tenant
        if (StringUtils.isBlank(dto.azureSubscription)) {
            // A blank subscription falls back to the tenant's Azure subscription. The managed
            // identity step below can still override it, so it must stay after this one.
            account.setAzureSubscription(account.getTenant().getAzureSubscription());
        }

        // access settings from managed identity id
        if (StringUtils.isNotEmpty(dto.azureManagedIdentityId)) {
            String id = dto.azureManagedIdentityId;
            // The prefix length is skipped without checking the prefix. The id must start with
            // "/subscriptions/" and have another '/' after the subscription, or indexOf returns -1
            // and substring throws. Example: "/subscriptions/abc/resourceGroups/rg" gives
            // prefixSize 15, the next '/' at 18, and subscription "abc".
            int prefixSize = "/subscriptions/".length();
            String subscription = id.substring(prefixSize, id.indexOf('/', prefixSize));
            account.setAzureSubscription(subscription);
        }

        account.setAzureClientId(dto.azureClientId);
        // The same rule as for the AWS secret key: only a real value replaces the stored Azure
        // secret.
        if (checkNotMarker(dto.azureSecret)) {
            if (StringUtils.isNotEmpty(dto.azureSecret)) {
                if (ableToEncrypt) {
                    account.setAzureSecret(cryptoService.encrypt(account.getTenant(), dto.azureSecret));
                } else {
                    account.setAzureSecret(dto.azureSecret);
                }
            } else {
                // the secret is empty. It has NOT been updated
                if (ableToEncrypt && !account.isEncrypted()
                        && StringUtils.isNotEmpty(account.getAzureSecret())) {
                    account.setAzureSecret(cryptoService.encrypt(account.getTenant(), account.getAzureSecret()));
                }
            }
        }

        account.setAzureCertificatePath(dto.azureCertificatePath);
        // The certificate path is copied as sent, while its password follows the same rule as the
        // other secrets.
        if (checkNotMarker(dto.azureCertificatePassword)) {
            if (StringUtils.isNotEmpty(dto.azureCertificatePassword)) {
                if (ableToEncrypt) {
                    account.setAzureCertificatePassword(cryptoService.encrypt(account.getTenant(), dto.azureCertificatePassword));
                } else {
                    account.setAzureCertificatePassword(dto.azureCertificatePassword);
                }
            } else {
                // the secret is empty. IT HAS NOT BEEN UPDATED
                if (ableToEncrypt && !account.isEncrypted()
                        && StringUtils.isNotEmpty(account.getAzureCertificatePassword())) {
                    account.setAzureCertificatePassword(cryptoService.encrypt(account.getTenant(), account.getAzureCertificatePassword()));
                }
            }
        }
        account.setAzureImageResourceGroup(dto.azureImageResourceGroup);

        account.setGcpAuthenticationMode(dto.gcpAuthenticationMode);
        account.setGcpProjectId(dto.gcpProjectId);
        // A real value replaces the stored key or key path, which convertToDto then reports only
        // as masked.
        if (checkNotMarker(dto.gcpServiceAccountKey)) {
            if (StringUtils.isNotEmpty(dto.gcpServiceAccountKey)) {
                if (ableToEncrypt) {
                    account.setGcpServiceAccountKey(cryptoService.encrypt(account.getTenant(), dto.gcpServiceAccountKey));
                } else {
                    account.setGcpServiceAccountKey(dto.gcpServiceAccountKey);
                }
            } else {
                // the secret is empty. IT HAS NOT BEEN UPDATED
                if (ableToEncrypt && !account.isEncrypted()
                        && StringUtils.isNotEmpty(account.getGcpServiceAccountKeyOrKeyPath())) {
                    account.setGcpServiceAccountKey(cryptoService.encrypt(account.getTenant(), account.getGcpServiceAccountKeyOrKeyPath()));
                }
            }
        }

        // Every pass through this method sets the encrypted flag, which the isEncrypted checks in
        // the empty-secret branches read on later calls.
        account.setEncrypted(true);
    }
}
