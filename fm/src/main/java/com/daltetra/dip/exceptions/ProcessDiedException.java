/*
 * IOException for a child process that stopped, carrying an optional log tail, debugging hint and
 * message code. The static factory chooses the message text and which extras to keep from the exit
 * code and the abort flag. The code is only set later through withCode, never by the factory or
 * the constructors.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

public class ProcessDiedException extends IOException implements ExceptionWithLogTail, ExceptionWithDebuggingHint, ICodedException {
    private static final long serialVersionUID = 1L;

    private SmartLogTail logTail;
    private ExceptionWithDebuggingHint.DebuggingHint debuggingHint;
    private InfoMessage.MessageCode code;

    public ProcessDiedException(String msg, SmartLogTail logTail, ExceptionWithDebuggingHint.DebuggingHint debuggingHint) {
        super(msg);
        this.logTail = logTail;
        this.debuggingHint = debuggingHint;
    }

    /**
     * Used when no exit code is known: keeps the original cause and leaves log tail, hint and code
     * null.
     */
    public ProcessDiedException(String msg, Throwable e) {
        super(msg, e);
    }

    public ExceptionWithDebuggingHint.DebuggingHint getDebuggingHint() {
        return debuggingHint;
    }

    public SmartLogTail getLogTail() {
        return logTail;
    }
    
    public InfoMessage.MessageCode getCode() {
        return code;
    }
    
    public ProcessDiedException withCode(InfoMessage.MessageCode code) {
        this.code = code;
        return this;
    }

    
    public static ProcessDiedException getExceptionOnProcessDeath(String msg, Throwable orignalException, ExceptionWithDebuggingHint.DebuggingHint debuggingHint, 
            boolean manuallyAborted, Integer processReturnCode, DKUtils.SmartLogTailBuilder logTailBuilder) {
        // A null return code means the process state is unknown, so the else branch only reports
        // that it seems to have died and keeps the original exception as cause.
        if (processReturnCode != null) {
            SmartLogTail logTail = null;
            // The tail is built once, before the abort check, and shared by the three exit-code
            // branches; a null builder leaves it null.
            if (logTailBuilder != null) logTail = logTailBuilder.get();
            // Manual abort wins over any exit code and drops both the tail and the hint.
            if (manuallyAborted) {
                return new ProcessDiedException(msg + " - manually aborted", null, null);
            } else if (processReturnCode == 137) {
                return new ProcessDiedException(msg + " (exit code: " + processReturnCode + ", killed - maybe out of memory ?)", logTail, debuggingHint);
            } else if (processReturnCode == 0) {
                return  new ProcessDiedException(msg + " - without error code", logTail, debuggingHint);
            } else {
                // Any other code, e.g. 1, gives "Job (exit code: 1)".
                return new ProcessDiedException(msg + " (exit code: " + processReturnCode + ")", logTail
                                                                                           ,debuggingHint);
            }
        } else  {
            return new ProcessDiedException(msg + " seems to have died", orignalException);
        }
    }
}
