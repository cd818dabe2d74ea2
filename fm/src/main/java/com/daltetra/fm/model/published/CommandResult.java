/*
 * Reports whether a command succeeded, along with a list of status messages that can be extended
 * by chaining.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.coremodel.InfoMessage;

public class CommandResult {
    public boolean success;
    public InfoMessage.InfoMessages statusMessages;

    public CommandResult() {
        this.statusMessages = new InfoMessage.InfoMessages();
    }

    /**
     * The message list starts empty.
     */
    public static CommandResult withSuccess(boolean success) {
        CommandResult result = new CommandResult();
        result.success = success;
        return result;
    }

    /**
     * Adds an error message and returns this, so calls can be chained. The success flag is left
     * unchanged.
     */
    public CommandResult withError(InfoMessage.MessageCode code, String details) {
        this.statusMessages.withError(code, details);
        return this;
    }

}
