/*
 * Builds base64-encoded MIME user data that carries FM connection details for an instance.
 * fillFMInfo copies FM settings and logical instance fields into a BaseInstanceUserDataFMInfo.
 * generateUserData then serialises that object to JSON, wraps it as a file part named fm-info.json
 * and base64-encodes the whole message. The second fillFMInfo overload runs the first and then
 * replaces the agent secret.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.CloudStaticData;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.codec.binary.Base64;

public class CloudInstanceServiceUtils {
    /**
     * Every public field is serialised into the JSON, so renaming one changes the JSON key.
     */
    public static class BaseInstanceUserDataFMInfo {
        public String fmServerURL;
        public String fmTenantId;
        public String logicalInstanceId;
        public String agentSecret;
        public String dssNodeType;
        public String dssNodeId;
        public CloudStaticData.CloudInstanceType instanceType;
        public VirtualNetwork.HTTPSStrategy httpsStrategy;
        public VirtualNetwork.HTTPStrategy httpStrategy;
        public List<String> domainNamesForCertificate = new ArrayList<>();
        /**
         * fillFMInfo sets neither this nor the certificate, storage-mode, domain and contact
         * fields; they keep their defaults unless the caller sets them.
         */
        public boolean certbotStaging;
        public LogicalInstance.CustomCertificateKeyStorageMode sslCertificateKeyStorageMode;
        public String sslCertificatePEM;
        public String contactMail;
    }

    public static void fillFMInfo(BaseInstanceUserDataFMInfo fmInfo, FMSettings settings, LogicalInstance li) {
        fmInfo.fmServerURL = settings.instanceVisibleURL;
        fmInfo.fmTenantId = li.getTenant().getId();
        fmInfo.logicalInstanceId = li.getId();
        fmInfo.agentSecret = li.getAgentSecret();
        fmInfo.httpsStrategy = li.getVirtualNetwork().getHttpsStrategy();
        fmInfo.httpStrategy = li.getVirtualNetwork().getHttpStrategy();
        if (li.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.CUSTOM_CERTIFICATE
                && li.getSSLCertificateKeyStorageMode() == LogicalInstance.CustomCertificateKeyStorageMode.SELF_SIGNED) {
            // A custom certificate stored in self-signed mode is passed on as the self-signed strategy
            fmInfo.httpsStrategy = VirtualNetwork.HTTPSStrategy.SELF_SIGNED;
        }
        fmInfo.dssNodeType = li.getDssNodeType();
        // The node id sent is the logical instance's label, not its id, which goes in
        // logicalInstanceId.
        fmInfo.dssNodeId = li.getLabel();
        // Resolves the instance type id through the static data of the configured cloud, so the
        // JSON carries the full type object.
        fmInfo.instanceType = FMApp.getCloudStaticData(settings.cloud).instanceTypesSettings.getById(li.getCloudInstanceType());
    }

    /**
     * Same, with the agent secret decrypted with the tenant's key.
     */
    public static void fillFMInfo(CloudCryptoService cryptoService, BaseInstanceUserDataFMInfo fmInfo, FMSettings settings, LogicalInstance li, FMApp fmApp) {
        fillFMInfo(fmInfo, settings, li);
        // Runs after the plain fill so it overwrites the secret the first overload copied; the
        // order matters.
        fmInfo.agentSecret = cryptoService.decrypt(li.getTenant(), li.getPossiblyEncryptedAgentSecret());
    }

    public static String generateUserData(BaseInstanceUserDataFMInfo fm) throws MessagingException, IOException {
        Multipart multiPart = new MimeMultipart();
        MimeBodyPart fmInfo = new MimeBodyPart();
        fmInfo.setFileName("fm-info.json");
        fmInfo.setText(JSON.json(fm));
        multiPart.addBodyPart(fmInfo);

        Properties props = new Properties();
        // A session with empty properties is needed only to construct the MimeMessage; writeTo
        // serialises locally and sends nothing.
        Session session = Session.getInstance(props, null);

        Message msg = new MimeMessage(session);
        msg.setContent(multiPart);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        msg.writeTo(baos);

        // Encodes the full message bytes, headers included, as one base64 string.
        return Base64.encodeBase64String(baos.toByteArray());
    }
}
