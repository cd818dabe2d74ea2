/*
 * Sends mail over SMTP or SMTPS with JavaMail, using host, port, login and extra session
 * properties from the channel configuration. The constructor rejects a blank host before
 * autowiring, newSession builds the JavaMail session from the configuration, and send opens a
 * transport on that session, connects, sends to the recipients left after domain filtering and
 * closes the transport in every case. Both startSending variants run send off the calling thread:
 * one on its own short-lived executor, one on a caller-supplied executor whose future returns the
 * collected messages.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SMTPSender extends AbstractMailSender {

	@UIModel
	public static class SMTPIntegrationChannelConfiguration extends MailChannelConfiguration {
		public boolean useSSL;
		public boolean useTLS;
		public String login;
		public String password;
		public String host;
		/**
		 * Null means the protocol default picked in send: 465 with SSL, 25 otherwise.
		 */
		public Integer port;
		/**
		 * Applied last in newSession, so an entry overrides the same key set there, e.g.
		 * mail.smtp.timeout given here replaces 60000.
		 */
		public List<SimpleKeyValue> sessionProperties = Lists.newArrayList();

		@Override
		public void encryptFields(PasswordEncryptionService symetricCryptoService) {
			password = symetricCryptoService.encryptIfNotEncryptedOrEmpty(password);	
		}
	}

	public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
		@Override
		public String getType() {
			return "smtp";
		}
		@Override
		public Class<? extends IntegrationChannelParams> paramsClass() { return SMTPIntegrationChannelConfiguration.class; }
		@Override
		public String getAssociatedIntegrationType() { return "mail-scenario"; }
	};

	private final SMTPIntegrationChannelConfiguration channelParams;

	@Autowired
	private PasswordEncryptionService symetricCryptoService;
	
	public SMTPSender(SMTPIntegrationChannelConfiguration channelParams) {
		this.channelParams = channelParams;
		if (StringUtils.isBlank(channelParams.host)) {
			// Fails at construction with ERR_MAIL_HOST_NOT_FOUND instead of later at connect time.
			throw new CodedRuntimeException(MailCodes.ERR_MAIL_HOST_NOT_FOUND, "Should not be blank: host in channel settings");
		}
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public Session newSession() {
		Properties props = new Properties();
		
		// Timeout settings
		props.put("mail.smtp.connectiontimeout", 60000);
		// Each timeout is in milliseconds, so 60000 allows one minute each for connecting, reading
		// and writing.
		props.put("mail.smtp.timeout", 60000);
		props.put("mail.smtp.writetimeout", 60000);
		
		// Authentication is requested only when a login is set; with SSL the smtps auth key
		// matches the smtps transport chosen in send, and STARTTLS is only configured on the plain
		// branch.
		if (channelParams.useSSL) {
			props.put("mail.smtps.auth", StringUtils.isBlank(channelParams.login) ? "false" : "true");
			props.put("mail.smtp.ssl.enable", "true");
		} else {
			props.put("mail.smtp.auth", StringUtils.isBlank(channelParams.login) ? "false" : "true");
			props.put("mail.smtp.starttls.enable", channelParams.useTLS ? "true" : "false");
		}
		for (SimpleKeyValue kv : channelParams.sessionProperties) {
			props.put(kv.key, kv.value);
		}
		
		// getInstance builds a new session each call rather than reusing a shared default one.
		Session session = Session.getInstance(props, null);
		return session;
	}

	@Override
	public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
    	
		int port = -1;
		// Example: useSSL with a null port connects on 465; without SSL and port 2525 it connects
		// on 2525.
		if (channelParams.useSSL) {
			port = channelParams.port != null ? channelParams.port : 465;
		} else {
			port = channelParams.port != null ? channelParams.port : 25;
		}
    	
		String password = symetricCryptoService.decryptIfEncrypted(channelParams.password);
		Transport transport = null;
		try {
			// Filtering runs before connecting, so getAllRecipients below only returns the
			// recipients that were kept.
			filterMailRecipients(channelParams.authorizedDomain, mail, messages);
			// The abort hook is pushed only while connecting and sending; leaving the try block
			// removes it, and when run it logs and interrupts the thread that runs it.
			try (FutureAborter.AutoCloseableAbortHook connectionAbort = FutureAborter.pushAutoCloseableHook(new Runnable() {
				@Override
				public void run() {
					logger.info("Interrupting SMTP send");
					Thread.currentThread().interrupt();
				}
			})) {
				transport = session.getTransport(channelParams.useSSL ? "smtps" : "smtp");
				// Without a login, connect gets null credentials, matching the disabled auth set
				// in newSession.
				if (StringUtils.isBlank(channelParams.login)) {
					transport.connect(channelParams.host, port, null, null);
				} else {
					transport.connect(channelParams.host, port, channelParams.login, password);
				}
				transport.sendMessage(mail, mail.getAllRecipients());
				logger.info("Email sent!");
			}
		} catch (Exception ex) {
			logger.error("Email not sent: "   + ex.getMessage());
			throw ex;
		} finally {
			// Close failures are only logged, so they never replace an exception thrown by the
			// send.
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e) {
					logger.error("Cannot close SMTP message transport", e);
				}
			}
		}

	}

	@Override
	public Future<String> startSending(Session session, Message mail) throws Exception {
		// One executor per call, shut down right after submit; the queued send still runs, its
		// messages are dropped and the future yields "sent".
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> task = executor.submit(new Callable<String>() {
			@Override
			public String call() throws Exception {
				send(session, mail, new InfoMessage.InfoMessages());
				return "sent";
			}
		});
		executor.shutdown();
		return task;
	}

	/**
	 * Sends on the given executor; the future carries the messages gathered while sending.
	 */
	public Future<InfoMessage.InfoMessages> startSending(ExecutorService executorService, Session session, Message mail) {
		// Runs on the caller's executor and leaves it open; the future yields the messages send
		// collected, including any from recipient filtering.
		return executorService.submit(() -> {
			InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
			send(session, mail, messages);
			return messages;
		});
	}
	
	private static Logger logger = Logger.getLogger("dip.scenarios.smtp");
}
