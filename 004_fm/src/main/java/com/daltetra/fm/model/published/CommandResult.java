/*
 * Base result of a command: a success flag and status messages, which start as an empty list.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.coremodel.InfoMessage;

public class CommandResult {

    public boolean success;
    public InfoMessage.InfoMessages statusMessages = new InfoMessage.InfoMessages();

    /**
     * Sets only the flag; statusMessages stays empty.
     */
    public static CommandResult withSuccess(boolean success) {
        CommandResult result = new CommandResult();
        result.success = success;
        return result;
    }
}
