/*
 * Sends mail through Amazon SES by writing out the whole MIME message and submitting it as a raw
 * email. The configuration holds the access key, an encrypted secret key and an optional region or
 * endpoint; the constructor autowires the encryption service, which send uses to decrypt the
 * secret on every call. send blocks and rethrows any failure after logging it, while startSending
 * runs it on a fresh single-thread executor and returns its future.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.amazonaws.auth.BasicAWSCredentials;
import com.daltetra.dss.shadelib.com.amazonaws.regions.Region;
import com.daltetra.dss.shadelib.com.amazonaws.regions.RegionUtils;
import com.daltetra.dss.shadelib.com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.daltetra.dss.shadelib.com.amazonaws.services.simpleemail.model.RawMessage;
import com.daltetra.dss.shadelib.com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.Session;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AWSMailSender extends AbstractMailSender {

	@UIModel
	public static class AWSChannelConfiguration extends MailChannelConfiguration {
		public String accessKey;
		public String secretKey;
		public String regionOrEndpoint;

		@Override
		public void encryptFields(PasswordEncryptionService symmetricCryptoService) {
			// Only the secret key is encrypted; the access key stays as entered.
			secretKey = symmetricCryptoService.encryptIfNotEncryptedOrEmpty(secretKey);
		}
	}

	/**
	 * Maps type aws-ses-mail to AWSChannelConfiguration once passed to
	 * IntegrationChannelsRegistry.register.
	 */
	public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
		@Override
		public String getType() {
			return "aws-ses-mail";
		}
		@Override
		public Class<? extends IntegrationChannelParams> paramsClass() { return AWSChannelConfiguration.class; }
		@Override
		public String getAssociatedIntegrationType() { return "mail-scenario"; }
	};

	private final AWSChannelConfiguration channelParams;

	@Autowired
	private PasswordEncryptionService symmetricCryptoService;
	
	public AWSMailSender(AWSChannelConfiguration channelParams) {
		this.channelParams = channelParams;
		// Instances are created with new, outside the container, so injection is done here; send
		// needs symmetricCryptoService set.
		SpringUtils.getInstance().autowire(this);
	}
	
	@Override
	public Session newSession() {
		return Session.getInstance(new Properties());
	}

	@Override
	public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
		String secretKey = symmetricCryptoService.decryptIfEncrypted(channelParams.secretKey);
		BasicAWSCredentials credentials = new BasicAWSCredentials(channelParams.accessKey, secretKey);

		try {		  
		  logger.info("Attempting to send an email through Amazon SES by using the AWS SDK for Java...");
		  AmazonSimpleEmailServiceClient client = new AmazonSimpleEmailServiceClient(credentials);
		  String regionOrEndpoint = channelParams.regionOrEndpoint;
		  // A blank value leaves the client on its default; a value containing :// is taken as an
		  // endpoint URL, anything else as a region name such as eu-west-1, and a name RegionUtils
		  // does not know yields null and an IllegalArgumentException.
		  if (!StringUtils.isBlank(regionOrEndpoint)) {
              if (regionOrEndpoint.contains("://")) {
                  try {
                      client.setEndpoint(regionOrEndpoint);
                  } catch (Exception e) {
                      throw new IllegalArgumentException("Invalid S3 account configuration: error setting endpoint: " + regionOrEndpoint, e);
                  }
              } else {
                  Region r = RegionUtils.getRegion(regionOrEndpoint);
                  if (r == null) {
                      throw new IllegalArgumentException("Invalid S3 account configuration: not a valid region: " + regionOrEndpoint);
                  }
                  client.setRegion(r);
              }
          }

		  // Recipients are filtered before the message is written out, because the raw bytes
		  // handed to SES are fixed at writeTo and carry the destinations.
		  filterMailRecipients(channelParams.authorizedDomain, mail, messages);

		  // Write email to buffer
		  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		  mail.writeTo(outputStream);
		  RawMessage rawMessage = new RawMessage(ByteBuffer.wrap(outputStream.toByteArray()));

		  // Send raw email to AWS (note: destinations are specified in mail envelope)
		  SendRawEmailRequest rawEmailRequest = new SendRawEmailRequest(rawMessage);
		  client.sendRawEmail(rawEmailRequest);
		  logger.info("Email sent!");
		} catch (Exception ex) {
		  logger.error("Email not sent: "   + ex.getMessage());
		  // Rethrown after logging so the caller, or the future from startSending, sees the
		  // original failure, including the configuration errors above.
		  throw ex;
		}

	}

    @Override
    public Future<String> startSending(Session session, Message mail) {
		// Each call creates its own executor; shutdown right after submit still lets the queued
		// send run, and the thread ends once it finishes. Messages collected by send are dropped,
		// and the future yields "sent" on success.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> task = executor.submit(() -> {
			send(session, mail, new InfoMessage.InfoMessages());
			return "sent";
		});
		executor.shutdown();
		return task;
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dip.sender.aws");
}
