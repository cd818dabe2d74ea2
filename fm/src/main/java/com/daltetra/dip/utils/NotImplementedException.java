/*
 * Unchecked exception for unimplemented operations, with a default message when none is given.
 */
package com.daltetra.dip.utils;

public class NotImplementedException extends RuntimeException{
    public static final long serialVersionUID = 0L;
    
    public NotImplementedException(String message){
        super(message);
    }
    
    public NotImplementedException(){
        super("Not implemented");
    }
}
