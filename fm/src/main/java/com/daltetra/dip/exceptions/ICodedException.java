/*
 * Common accessor through which callers read the InfoMessage code from any coded exception type.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

public interface ICodedException {

    public InfoMessage.MessageCode getCode();
    
}
