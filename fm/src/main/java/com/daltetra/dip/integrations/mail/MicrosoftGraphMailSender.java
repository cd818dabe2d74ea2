/*
 * Sends mail through the Microsoft Graph sendMail call for the configured sender's mailbox,
 * posting the message as base64-encoded MIME text. Credentials come from the client id, tenant id
 * and client secret, the secret being decrypted through the autowired encryption service; a new
 * credential, Graph client and request are built on each send. startSending wraps send in a
 * single-use executor and returns its future.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.azure.identity.ClientSecretCredential;
import com.daltetra.dss.shadelib.com.azure.identity.ClientSecretCredentialBuilder;
import com.daltetra.dss.shadelib.com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.daltetra.dss.shadelib.com.microsoft.graph.http.CustomRequest;
import com.daltetra.dss.shadelib.com.microsoft.graph.options.HeaderOption;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.GraphServiceClient;
import com.daltetra.dss.shadelib.okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.Session;

import org.springframework.beans.factory.annotation.Autowired;

public class MicrosoftGraphMailSender extends AbstractMailSender {

    public static class MicrosoftGraphChannelConfiguration extends MailChannelConfiguration {
        public String clientId;
        public String tenantId;
        public String clientSecret;
        @Override
        public void encryptFields(PasswordEncryptionService symmetricCryptoService) {
            // Only the client secret is encrypted; clientId and tenantId stay readable.
            clientSecret = symmetricCryptoService.encryptIfNotEncryptedOrEmpty(clientSecret);
        }
    }

    /**
     * Maps type microsoft-graph-mail to MicrosoftGraphChannelConfiguration once passed to
     * IntegrationChannelsRegistry.register.
     */
    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public String getType() {
            return "microsoft-graph-mail";
        }
        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() { return MicrosoftGraphChannelConfiguration.class; }
        @Override
        public String getAssociatedIntegrationType() { return "mail-scenario"; }
    };

    private final MicrosoftGraphChannelConfiguration channelParams;

    @Autowired
    private PasswordEncryptionService symmetricCryptoService;

    public MicrosoftGraphMailSender(MicrosoftGraphChannelConfiguration channelParams) {
        this.channelParams = channelParams;
        // Instances are created with new, so the encryption service is injected here before send
        // can decrypt the secret.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Session newSession() {
        // send never uses the session, so an empty one is returned for callers that build the
        // Message with it.
        return Session.getInstance(new Properties());
    }

    @Override
    public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
        try {

            logger.info("Attempting to send an email through Microsoft Graph...");
            // Asks for the default Graph scope, which carries the permissions granted to the
            // application behind these client credentials.
            List<String> scopes = Collections.singletonList("https://graph.microsoft.com/.default");
            ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                    .clientId(channelParams.clientId)
                    .tenantId(channelParams.tenantId)
                    .clientSecret(symmetricCryptoService.decryptIfEncrypted(channelParams.clientSecret))
                    .build();
            TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(scopes, credential);
            GraphServiceClient<Request> graphClient = GraphServiceClient.builder()
                    .authenticationProvider(authProvider)
                    .buildClient();
            // The sender field fills the user segment of the sendMail path, so it must name a
            // mailbox this application may send as; the text/plain header goes with the base64
            // MIME body posted below.
            CustomRequest<String> request = new CustomRequest<>(
                    "https://graph.microsoft.com/v1.0/users/" + channelParams.sender + "/sendMail",
                    graphClient,
                    Collections.singletonList(new HeaderOption("Content-Type", "text/plain")),
                    String.class);

            // Filtering runs before the message is written to the stream, so the encoded MIME body
            // only carries the allowed recipients.
            filterMailRecipients(channelParams.authorizedDomain, mail, messages);

            ByteArrayOutputStream mailStream = new ByteArrayOutputStream();
            mail.writeTo(mailStream);
            // The MIME encoder breaks the base64 output into 76-character lines separated by CRLF.
            String mailBase64 = Base64.getMimeEncoder().encodeToString(mailStream.toByteArray());
            request.post(mailBase64);
            logger.info("Email sent!");
        } catch (Exception ex) {
            logger.error("Email not sent: "   + ex.getMessage());
            // Rethrown after logging so the caller, or the future from startSending, sees the
            // original failure.
            throw ex;
        }
    }


    @Override
    public Future<String> startSending(Session session, Message mail) {
        // One executor per call, shut down at once; the submitted send still runs, collected
        // messages are dropped and the future yields "sent".
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> task = executor.submit(() -> {
            send(session, mail, new InfoMessage.InfoMessages());
            return "sent";
        });
        executor.shutdown();
        return task;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sender.microsoft");
}
