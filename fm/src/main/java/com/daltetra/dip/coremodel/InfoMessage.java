/*
 * Models a user-facing diagnostic message and a collection of them. Each InfoMessage fixes its
 * severity, fatal flag, code, title and details at construction and derives the display message
 * from title and details. Line, column, context and govern link stay mutable and are set
 * afterwards through chaining with-methods. The static factories pick severity and fatal flag,
 * while a MessageCode supplies both code string and title. InfoMessages keeps messages in a
 * HashSet and caches summary flags and the highest severity, which summarize recomputes; adders,
 * removeCode and mergeFrom call it, but direct edits to messages leave the flags stale until it
 * runs.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

@UIModel
public class InfoMessage {
    public final Severity severity;
    public final boolean isFatal;
    public final String code;
    public final String title;
    public final String details;
    /**
     * Derived once by getMessage from title and details; toString returns it unchanged.
     */
    public final String message;

    // position in the code the message refers to
    public Integer line;
    public Integer column;
    public Integer lineTo; // optional
    public String context; // optional
    public String governLink;

    /**
     * Kept only when built from a MessageCode, so asCodedException and the InfoMessages rewriters
     * can rebuild with the original code; transient keeps it out of Java serialization.
     */
    private final transient MessageCode codeAsObject;

    /**
     * Fallback code that asCodedException uses for messages built from a plain title.
     */
    public enum GenericCodes implements MessageCode {
        ERR_UNKNOWN("An error happened", FixabilityCategory.IRRELEVANT),;

        private final String title;
        private final FixabilityCategory fixability;

        GenericCodes(String title, FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The code string is the constant's name, e.g. ERR_UNKNOWN.
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public FixabilityCategory getFixability() {
            return fixability;
        }

    }

    /**
     * Supplies code string, title and fixability; the constructors copy code and title into the
     * message's own fields.
     */
    public interface MessageCode {
        String getCode();

        String getCodeTitle();

        FixabilityCategory getFixability();
    }

    @UIModel
    public enum FixabilityCategory {
        USER_CONFIG,
        USER_CONFIG_DATASET,
        USER_CONFIG_FOLDER,
        USER_CONFIG_OR_BUILD,
        USER_CONFIG_OR_ADMIN,
        ADMIN_INSTALLATION,
        ADMIN_SETTINGS_SECURITY,
        ADMIN_SETTINGS_CONNECTIONS,
        ADMIN_SETTINGS_CONTAINERS,
        ADMIN_SETTINGS_CODEENVS,
        ADMIN_SETTINGS_INTERNAL_CODEENVS,
        ADMIN_SETTINGS_PLUGINS,
        ADMIN_SETTINGS_MISSING_PLUGIN,
        ADMIN_SETTINGS_USER_PROFILE,
        ADMIN_SETTINGS_MISC,
        ADMIN_TROUBLESHOOTING,
        PROJECT_SECURITY,
        API_CALL,
        READ_FUTURE_LOG,
        DATA,
        MISSING_APP,
        GOVERNANCE_STATUS,
        THIRD_PARTY_SYSTEM_CONNECTION,
        HADOOP_INTEGRATION,
        THIRD_PARTY_SYSTEM,
        IRRELEVANT,
        UNKNOWN,
    }

    public enum Severity {
        /**
         * SUCCESS and INFO share the INFO log level, so log output cannot tell them apart; the
         * ranking used by summarize is coded separately from declaration order.
         */
        SUCCESS(Level.INFO), INFO(Level.INFO), WARNING(Level.WARN), ERROR(Level.ERROR);

        public final Level logLevel;

        Severity(Level logLevel) {
            this.logLevel = logLevel;
        }
    }

    /**
     * Code-based warning, info and success factories go through the three-argument constructor,
     * whose fatal flag is true only for ERROR, so these come out non-fatal.
     */
    public static InfoMessage warning(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.WARNING, codeObj, details);
    }

    public static InfoMessage info(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.INFO, codeObj, details);
    }

    public static InfoMessage success(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.SUCCESS, codeObj, details);
    }

    /**
     * Error factories pass the fatal flag explicitly: error and errorV give false, fatal and
     * fatalV give true, all at ERROR severity.
     */
    public static InfoMessage error(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.ERROR, false, codeObj, details);
    }

    /**
     * Details come from String.format, so a format with too few arguments throws an
     * IllegalFormatException before any message exists.
     */
    public static InfoMessage errorV(MessageCode codeObj, String format, Object... args) {
        return new InfoMessage(Severity.ERROR, false, codeObj, String.format(format, args));
    }

    public static InfoMessage fatal(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.ERROR, true, codeObj, details);
    }

    public static InfoMessage fatalV(MessageCode codeObj, String format, Object... args) {
        return new InfoMessage(Severity.ERROR, true, codeObj, String.format(format, args));
    }

    public static InfoMessage warning(String title, String details) {
        return new InfoMessage(Severity.WARNING, title, details);
    }

    /**
     * With null details, message equals the title.
     */
    public static InfoMessage warning(String title) {
        return new InfoMessage(Severity.WARNING, title, null);
    }

    public static InfoMessage warningV(MessageCode codeObj, String format, Object... args) {
        return new InfoMessage(Severity.WARNING, false, codeObj, String.format(format, args));
    }

    public static InfoMessage error(String title, String details) {
        return new InfoMessage(Severity.ERROR, false, title, details);
    }

    public static InfoMessage error(String title) {
        return new InfoMessage(Severity.ERROR, false, title, null);
    }

    public static InfoMessage fatal(String title, String details) {
        return new InfoMessage(Severity.ERROR, true, title, details);
    }

    public static InfoMessage fatal(String title) {
        return new InfoMessage(Severity.ERROR, true, title, null);
    }

    public static boolean anyFatal(Collection<InfoMessage> messages) {
        return firstFatal(messages) != null;
    }

    /**
     * Linear scan that stops at the first match; an empty collection gives false.
     */
    public static boolean hasAnyOfSeverity(Collection<? extends InfoMessage> messages, Severity severity) {
        for (InfoMessage message : messages) {
            if (message.severity == severity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fatal means ERROR severity with isFatal set; an isFatal message of another severity is
     * skipped. With a HashSet, which fatal message comes first is unspecified.
     */
    public static InfoMessage firstFatal(Collection<InfoMessage> messages) {
        for (InfoMessage message : messages) {
            if (message.severity == Severity.ERROR && message.isFatal) {
                return message;
            }
        }
        return null;
    }

    public InfoMessage(Severity severity, MessageCode codeObj, String details) {
        // Derives the fatal flag from severity, so every ERROR built this way is fatal.
        this(severity, severity == Severity.ERROR, codeObj, details);
    }

    public InfoMessage(Severity severity, boolean isFatal, MessageCode codeObj, String details) {
        this.severity = severity;
        this.isFatal = isFatal;
        // codeObj must be non-null; its title and code are read once here.
        this.title = codeObj.getCodeTitle();
        this.code = codeObj.getCode();
        this.codeAsObject = codeObj;
        this.details = details;
        this.message = getMessage(title, this.details);
    }

    public InfoMessage(Severity severity, String title, String details) {
        this(severity, severity == Severity.ERROR, title, details);
    }

    public InfoMessage(Severity severity, boolean isFatal, String title, String details) {
        // No code string and no code object, so asCodedException falls back to ERR_UNKNOWN.
        this(severity, isFatal, title, null, details);
    }

    public InfoMessage(Severity severity, boolean isFatal, String title, String code, String details) {
        this.severity = severity;
        this.isFatal = isFatal;
        this.title = title;
        this.details = details;
        this.code = code;
        this.codeAsObject = null;
        this.message = getMessage(this.title, this.details);
    }

    /**
     * Picks the display text: the title alone when details are blank (null, empty or whitespace),
     * details alone when there is no title, otherwise both joined, e.g. title "Bad config" and
     * details "port missing" give "Bad config: port missing".
     */
    private String getMessage(String title, String details) {
        if (title != null && StringUtils.isBlank(details)) {
            return title;
        } else if (title == null && details != null) {
            return details;
        } else {
            return title + ": " + details;
        }
    }

    /**
     * Mutates this instance and returns it for chaining; because line, column, lineTo, context and
     * governLink feed equals and hashCode, set them before adding the message to a hash-based
     * collection.
     */
    public InfoMessage withPos(int line, int column) {
        this.line = line;
        this.column = column;
        return this;
    }

    /**
     * Sets only the start line and lineTo; column keeps whatever value it had.
     */
    public InfoMessage withLineRange(int lineFrom, int lineTo) {
        this.line = lineFrom;
        this.lineTo = lineTo;
        return this;
    }

    public InfoMessage withCodeContext(String context) {
        this.context = context;
        return this;
    }

    public InfoMessage withGovernLink(String governLink) {
        this.governLink = governLink;
        return this;
    }

    /**
     * Wraps the full display message, not just details, in a CodedException keyed by the original
     * code object or by ERR_UNKNOWN.
     */
    public CodedException asCodedException() {
        if (codeAsObject == null) {
            return new CodedException(GenericCodes.ERR_UNKNOWN, message);
        } else {
            return new CodedException(codeAsObject, message);
        }
    }

    @VisibleForTesting
    public Severity getSeverity() {
        return severity;
    }

    @VisibleForTesting
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, including the mutable position fields; isFatal is left
        // out of both.
        int h = 17;
        h = 31 * h + Objects.hashCode(severity);
        h = 31 * h + Objects.hashCode(code);
        h = 31 * h + Objects.hashCode(title);
        h = 31 * h + Objects.hashCode(details);
        h = 31 * h + Objects.hashCode(message);
        h = 31 * h + Objects.hashCode(line);
        h = 31 * h + Objects.hashCode(column);
        h = 31 * h + Objects.hashCode(lineTo);
        h = 31 * h + Objects.hashCode(context);
        h = 31 * h + Objects.hashCode(governLink);
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InfoMessage)) {
            return false;
        }
        InfoMessage other = (InfoMessage) o;
        // Two messages differing only in isFatal compare equal, so an InfoMessages set keeps just
        // one of them.
        return Objects.equal(this.severity, other.severity) && Objects.equal(this.code, other.code)
                && Objects.equal(this.title, other.title) && Objects.equal(this.details, other.details)
                && Objects.equal(this.message, other.message) && Objects.equal(this.line, other.line)
                && Objects.equal(this.column, other.column) && Objects.equal(this.lineTo, other.lineTo)
                && Objects.equal(this.context, other.context) && Objects.equal(this.governLink, other.governLink);
    }

    @UIModel
    public static class InfoMessages {
        /**
         * Backed by a HashSet: equal messages collapse into one, and iteration order, which report
         * and firstFatal follow, is unspecified.
         */
        public Set<InfoMessage> messages = new HashSet<>();

        /**
         * Cached summary of messages, valid as of the last summarize call; maxSeverity is null
         * when the set is empty.
         */
        public Severity maxSeverity;
        public boolean anyMessage;
        public boolean success;
        public boolean warning;
        public boolean error;
        public boolean fatal;

        public boolean isEmpty() {
            return messages.isEmpty();
        }

        /**
         * Matches by code string, so messages built with a plain code string are removed too,
         * while messages without a code are kept. Removing through the iterator avoids
         * ConcurrentModificationException.
         */
        public void removeCode(MessageCode code) {
            for (Iterator<InfoMessage> it = messages.iterator(); it.hasNext();) {
                InfoMessage im = it.next();
                if (im.code != null && code.getCode().equals(im.code)) {
                    it.remove();
                }
            }
            summarize();
        }

        public void prefixMessageDetails(String prefix) {
            // Rebuilds each message with prefixed details, which also re-derives message; the
            // copies carry no line, column, lineTo, context or govern link, and summary flags are
            // not recomputed here.
            this.messages = this.messages.stream().map(i -> {
                String newDetails = prefix + i.details;
                if (i.codeAsObject == null) {
                    return new InfoMessage(i.severity, i.isFatal, i.title, i.code, newDetails);
                } else {
                    return new InfoMessage(i.severity, i.isFatal, i.codeAsObject, newDetails);
                }
            }).collect(Collectors.toSet());
        }

        public void addCodePositionToDetails() {
            this.messages = this.messages
                    .stream().map(
                            i -> {
                                String newDetails = String.format("%s (line %s, column %s: \"%s\")", i.details,
                                        i.line, i.column, i.context);
                                if (i.codeAsObject == null) {
                                    return new InfoMessage(i.severity, i.isFatal, i.title, i.code, newDetails);
                                } else {
                                    return new InfoMessage(i.severity, i.isFatal, i.codeAsObject, newDetails);
                                }
                            })
                    .collect(Collectors.toSet());
        }

        public InfoMessages withoutCode(MessageCode code) {
            // Works on a JSON deep copy, so this instance and its set stay unchanged.
            InfoMessages ret = JSON.deepCopy(this);
            ret.removeCode(code);
            return ret;
        }

        public InfoMessages withSuccess(MessageCode code, String details) {
            messages.add(InfoMessage.success(code, details));
            summarize();
            return this;
        }

        public InfoMessages withInfo(MessageCode code, String details) {
            messages.add(InfoMessage.info(code, details));
            summarize();
            return this;
        }

        public InfoMessages withWarning(MessageCode code, String details) {
            messages.add(InfoMessage.warning(code, details));
            summarize();
            return this;
        }

        /**
         * Adding an equal message leaves the set unchanged, but summarize still runs.
         */
        public void addMessage(InfoMessage message) {
            messages.add(message);
            summarize();
        }

        public InfoMessages withError(MessageCode code, String details) {
            messages.add(InfoMessage.error(code, details));
            summarize();
            return this;
        }

        public InfoMessages withErrorV(MessageCode code, String details, Object... args) {
            // Formats details first and then delegates to error, so the result stays non-fatal.
            messages.add(InfoMessage.error(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withFatal(MessageCode code, String details) {
            messages.add(InfoMessage.fatal(code, details));
            summarize();
            return this;
        }

        public InfoMessages withFatalV(MessageCode code, String details, Object... args) {
            messages.add(InfoMessage.fatal(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withSuccessV(MessageCode code, String details, Object... args) {
            messages.add(InfoMessage.success(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withWarningV(MessageCode code, String details, Object... args) {
            messages.add(InfoMessage.warning(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withInfoV(MessageCode code, String details, Object... args) {
            messages.add(InfoMessage.info(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessage firstFatal() {
            return InfoMessage.firstFatal(this.messages);
        }

        public boolean anyFatal() {
            return InfoMessage.anyFatal(this.messages);
        }

        /**
         * Recomputes every flag from scratch. maxSeverity ranks ERROR over WARNING over SUCCESS
         * over INFO, so a set holding one SUCCESS and one INFO reports SUCCESS.
         */
        public void summarize() {
            this.anyMessage = !this.messages.isEmpty();
            this.fatal = anyFatal();
            this.error = InfoMessage.hasAnyOfSeverity(messages, Severity.ERROR);
            this.success = InfoMessage.hasAnyOfSeverity(messages, Severity.SUCCESS);
            this.warning = InfoMessage.hasAnyOfSeverity(messages, Severity.WARNING);
            this.maxSeverity = null;
            if (this.error)
                this.maxSeverity = Severity.ERROR;
            else if (this.warning)
                this.maxSeverity = Severity.WARNING;
            else if (this.success)
                this.maxSeverity = Severity.SUCCESS;
            else if (this.anyMessage) this.maxSeverity = Severity.INFO;
        }

        public void mergeFrom(InfoMessages other) {
            // A null argument is ignored, yet summarize runs either way.
            if (other != null) {
                this.messages.addAll(other.messages);
            }
            summarize();
        }

        public String report() {
            return report("; ");
        }

        /**
         * Each entry reads "SEVERITY : message", e.g. "ERROR : Bad config: port missing", joined
         * in set iteration order; an empty set gives an empty string.
         */
        public String report(String joinOn) {
            List<String> parts = Lists.newArrayList();
            for (InfoMessage message : this.messages) {
                parts.add(message.severity + " : " + message.message);
            }
            return Joiner.on(joinOn).join(parts);
        }

    }
}
