/*
 * A checked exception whose message names the node type of an instance that returned no usage
 * details.
 */
package com.daltetra.fm.server.instances;

public class UnsupportedAgentCommandException extends Exception {

    private static final long serialVersionUID = 67782156181L;

    public UnsupportedAgentCommandException(String nodeType) {
        super("Instance did not return usage details (" + nodeType + " version is probably too old)");
    }
}
