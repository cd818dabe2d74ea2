package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.Arrays;

import org.apache.commons.lang.StringEscapeUtils;

public class SanityCheckInfoMessages extends InfoMessage.InfoMessages {

    /**
     * Add an instance of InfoMessage shown with withTrustedHTML flag set to true.
     * @param details unescaped string
     */
    public void withTrustedHTML(InfoMessage.Severity severity, InfoMessage.MessageCode code, String details) {
        // Details are wrapped unescaped, so any markup in them is shown as HTML.
        addMessageWithTrustedHTML(new InfoMessage(severity, code, details));
    }

    /**
     * Add an instance of InfoMessage shown with withTrustedHTML flag set to true, while escaping arguments.
     * @param args unescaped strings
     */
    public void withTrustedHTMLV(InfoMessage.Severity severity, InfoMessage.MessageCode code, String details, String... args) {
        // Only the arguments are escaped, the format string is not. For example, an argument "<b>"
        // becomes "&lt;b&gt;" before being placed into the details.
        String escapedContent = String.format(details, Arrays.stream(args).map(StringEscapeUtils::escapeHtml).toArray());
        addMessageWithTrustedHTML(new InfoMessage(severity, code, escapedContent));
    }

    private void addMessageWithTrustedHTML(InfoMessage message) {
        addMessage(new TrustedInfoMessage(message));
    }

    // Copy of a message that carries the withTrustedHTML flag set to true
    static class TrustedInfoMessage extends InfoMessage {
        public boolean withTrustedHTML = true;

        public TrustedInfoMessage(InfoMessage message) {
            // Copies only severity, isFatal, title, code and details.
            super(message.severity, message.isFatal, message.title, message.code, message.details);
        }
    }
}
