/*
 * Captures a Throwable as plain fields for the UI. The constructor first turns some exception
 * types into an internal error. It then takes a message code from IOException text or from an
 * ICodedException in the cause chain, and copies messages, hint, log tail and payload. storeStack
 * fills both a text trace and a structured frame list through fillStack, and foreign frames are
 * appended after them. withCode always sets code, title and fixability together, and each call
 * overwrites the last. getLoggable flattens the message, text trace and log tail into one string
 * for logging.
 */
package com.daltetra.common.server;

import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.ExceptionWithDebuggingHint;
import com.daltetra.dip.exceptions.ExceptionWithForeignStackTrace;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

@UIModel
public class SerializedError {

    /**
     * Leaves every field at its default, with stackTrace an empty list.
     */
    public SerializedError(){
        
    }

    public SerializedError(Throwable t, boolean storeStack) {
        // Compared by canonical class name rather than by instanceof; only a direct cause that is
        // an AssertionError counts, not deeper ones.
        boolean isNestedException = "org.springframework.web.util.NestedServletException"
                .equals(t.getClass().getCanonicalName());
        if (t instanceof NullPointerException
                || t instanceof IndexOutOfBoundsException
                || t instanceof AssertionError
                || (isNestedException && t.getCause() instanceof AssertionError)) {
            // Replaced by a DSSInternalErrorException built from it, so errorType, message and the
            // cause-chain walk below start from the wrapper rather than the original exception.
            t = new DSSInternalErrorException ("Internal error", t);
        }
        // A code set here is only provisional: the cause-chain loop at the end overwrites code,
        // title and fixability when it finds an ICodedException with a non-null code.
        if (t instanceof IOException && t.getMessage() != null) {
            String message = t.getMessage();
            if(message.contains("No space left on device")){
            	withCode(MiscCodes.ERR_MISC_ENOSPC);
            }
            else if(message.contains("Too many open files")){
            	withCode(MiscCodes.ERR_MISC_EOPENF);
            }
        }
        errorType = t.getClass().getName();
        message = t.getMessage();
        detailedMessage = ExceptionUtils.getMessageWithCauses(t);
        detailedMessageHTML = ExceptionUtils.getMessageWithCausesHTML(t);
        if (storeStack) {
            storeStack(t);
        }
        if (t instanceof ExceptionWithDebuggingHint) {
            debuggingHint = ((ExceptionWithDebuggingHint)t).getDebuggingHint();
        }
        if (t instanceof ExceptionWithLogTail) {
            logTail = ((ExceptionWithLogTail)t).getLogTail();
        }
        
        if (t instanceof ExceptionWithForeignStackTrace) {
        	List<StackTraceElt> foreignStackTrace = ((ExceptionWithForeignStackTrace)t).getForeignStackTrace();
        	if (!foreignStackTrace.isEmpty()) {
	        	stackTrace.add(new StackTraceElt("CausedBy", "foreign code", 0));
	        	for (StackTraceElt elt : foreignStackTrace) {
	                String eltLine = elt.getForeignRepr();
	                if (StringUtils.isNotBlank(eltLine)) {
	                    stackTraceStr = StringUtils.defaultIfBlank(stackTraceStr, "") +  eltLine + "\n";
	                }
	                stackTrace.add(elt);
	            }
        	}
        }
        if (t instanceof CodedException) {
            payload = ((CodedException)t).payload;
        }
        // Walks from t through getCause, and each non-null code overwrites the previous one, so
        // the deepest coded exception decides. For example, an exception with code A caused by one
        // with code B ends with code B.
        Throwable cur = t;
        do {
            if (cur instanceof ICodedException) {
                ICodedException ie = (ICodedException) cur;
                InfoMessage.MessageCode ieCode = ie.getCode();
                if (ieCode != null) {
                    this.withCode(ieCode);
                }
            }
            cur = cur.getCause();
        }while (cur != null);
    }
    
    /**
     * When the object did not come from the throwing constructor the detailed messages may be
     * null, so they are first seeded from message; the HTML form gets an HTML-escaped copy.
     */
    public void appendCause(Throwable t) {
    	// Patch-up
    	if (detailedMessage == null) {
    		detailedMessage = message;
    	}
    	if (detailedMessageHTML == null) {
    		detailedMessageHTML = "<span><span class=\"err-msg\">"+StringEscapeUtils.escapeHtml(message)+"</span>";
    	}

    	detailedMessage = ExceptionUtils.appendCause(detailedMessage, t);
        detailedMessageHTML = ExceptionUtils.appendCause(detailedMessageHTML, t);
    }

    public void storeStack(Throwable t) {
        // Replaces any stored text trace, while fillStack appends to the existing list, so calling
        // this twice duplicates frames in stackTrace but not in stackTraceStr.
        stackTraceStr = org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);
        fillStack(this, t);
    }

    public SerializedError withCode(InfoMessage.MessageCode code) {
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        this.fixability = code.getFixability();
        return this;
    }

    /**
     * Static and writing into ret. The frames of each throwable are followed by a CausedBy entry
     * naming the next cause's class and message, then that cause's frames, until getCause returns
     * null.
     */
    public static void fillStack(SerializedError ret, Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            for (StackTraceElement nativeElt : cur.getStackTrace()) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = nativeElt.getFileName();
                parsed.line = nativeElt.getLineNumber();
                parsed.function = nativeElt.getClassName() + "." + nativeElt.getMethodName();
                ret.stackTrace.add(parsed);
            }
            cur = cur.getCause();
            if (cur != null) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = "CausedBy";
                String message;
                try {
                    message = cur.getMessage();
                } catch (java.lang.AssertionError e) {
                    message = cur.toString();
                }
                parsed.function = "Cause: " + cur.getClass().getCanonicalName() + ": " + message;
                ret.stackTrace.add(parsed);
            }
        }
    }

    /**
     * Created eagerly because the constructor, fillStack and the foreign-trace block only append
     * to it.
     */
    public List<StackTraceElt> stackTrace = new ArrayList<>();
    public String stackTraceStr;
    public String message;
    public String detailedMessage;
    public String detailedMessageHTML;
    public String errorType;
    public ExceptionWithDebuggingHint.DebuggingHint debuggingHint;
    public SmartLogTail logTail;
    public String additionalInformationToLog;
    /**
     * code, title and fixability stay null unless withCode is called.
     */
    public @UINullable String code;
    public @UINullable String title;
    public @UINullable InfoMessage.FixabilityCategory fixability;
    public Object payload;
    
    /**
     * Joins with newlines: message first, then the text trace only if it is non-empty, then a Log
     * tail header and its lines only if the tail has any.
     */
    public String getLoggable() {
    	ArrayList<String> parts = new ArrayList<>();
    	parts.add(message);
    	if(stackTraceStr != null && !stackTraceStr.isEmpty()) {
    		parts.add(stackTraceStr);
    	}
    	if(logTail != null && !logTail.lines.isEmpty()) { 
    		parts.add("Log tail:");
    		parts.addAll(logTail.lines);
    	}
    	
    	return String.join("\n", parts);
    }
}
