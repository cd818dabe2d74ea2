package com.daltetra.dip.exceptions;

import com.daltetra.j2ts.annotations.UIModel;

import org.apache.commons.lang.StringUtils;

@UIModel
/**
 * Generic mapping of a stack trace entry for a language agnostic entity.
 */
public class StackTraceElt {
    public StackTraceElt() {
        
    }

    public StackTraceElt(String file, String function, int line) {
        super();
        this.file = file;
        this.function = function;
        this.line = line;
    }

    /** Name of a file in which a stack trace is created. Can be null. */
    public String file;
    /** Line of code of a file generating the stack trace. Only shown when positive. */
    public int line;
    /** Name of the function being executed */
    public String function;
    
    /**
     * File "a.py", line 12 and function "f" give "File a.py, line 12, in f"; only function "f"
     * gives "f"; nothing set gives "".
     */
    public String getForeignRepr() {
        StringBuilder eltLine = new StringBuilder();
        if (StringUtils.isNotBlank(file)) {
            eltLine.append("File ");
            eltLine.append(file);
        }
        
        if (line > 0) {
            eltLine.append(", line ");
            eltLine.append(line);
        }
        
        if (StringUtils.isNotBlank(function)) {
            // The ", in " separator is written only when a file precedes the function.
            if (StringUtils.isNotBlank(file)) {
                eltLine.append(", in ");
            }
            eltLine.append(function);
        }
        
        return eltLine.toString();
    }

}
