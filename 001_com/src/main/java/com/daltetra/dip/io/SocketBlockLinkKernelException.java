/*
 * Wraps an error that a kernel reports over a socket block link as a Java exception. The
 * constructor folds the error's type and message into the exception text. Accessors expose the
 * error's serialized throwable and its foreign stack trace, and both fall back to null or an empty
 * list when no error was given. A log tail can be attached directly, or taken from a kernel after
 * a bounded wait for it to stop. getLogTailWithStackTrace returns a copy of that tail with the
 * foreign stack frames appended.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithForeignStackTrace;
import com.daltetra.dip.exceptions.ExceptionWithSerializedThrowable;
import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.kernels.IDSSKernelBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SocketBlockLinkKernelException extends SocketBlockLinkException implements ExceptionWithSerializedThrowable, ExceptionWithForeignStackTrace {
    private static final long serialVersionUID = 1L;
    public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    private SmartLogTail logTail;
    
    public SocketBlockLinkKernelException(String message, SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        super(extendMessageWithError(message, error));
        this.error = error;
    }
    
    /**
     * Builds "message : type : text", turning blank parts into empty strings; for example "Run
     * failed" with type "ValueError" and a blank message gives "Run failed : ValueError : ". A
     * null error leaves the message unchanged.
     */
    private static String extendMessageWithError(String message, SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        if (error != null)
            return message + " : " + StringUtils.defaultIfBlank(error.errorType, "") + " : " + StringUtils.defaultIfBlank(error.message, "");
        else
            return message;
        
    }
    
    public WarningsContext.SerializedThrowable getSerializedThrowable() {
        return (error == null) ? null : error.getSerializedThrowable();
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }

    @Override
    public SocketBlockLinkKernelException withLogTail(SmartLogTail logTail) {
        this.logTail = logTail;
        return this;
    }

    @Override
    public SocketBlockLinkKernelException withLogTail(IDSSKernelBase kernel) {
        // Gives the kernel up to 500 ms to shut down before its tail is read; this wait never
        // throws.
        kernel.waitForShutdownNoException(500);
        this.logTail = kernel.getLogTail();
        return this;
    }

    @Override
    public List<StackTraceElt> getForeignStackTrace() {
        return (error == null) ? new ArrayList<>() : error.getStackTraceElts();
    }

    public SmartLogTail getLogTailWithStackTrace() {
        List<StackTraceElt> foreignStackTrace = this.getForeignStackTrace();
        // The JSON deep copy keeps the appended frames out of the stored logTail, so repeated
        // calls do not stack duplicate frames.
        SmartLogTail fullLogTail = logTail == null ? new SmartLogTail() : (SmartLogTail) JSON.deepCopy(logTail);
        // With no error or no frames, the plain copy comes back and no separator line is added.
        if(!foreignStackTrace.isEmpty()){
            // A blank line separates the process log lines from the foreign stack frames.
            fullLogTail.lines.add("");
            for(StackTraceElt elt : foreignStackTrace){
                fullLogTail.lines.add(elt.getForeignRepr());
            }
        }
        return fullLogTail;    
    }
}
