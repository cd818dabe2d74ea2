/*
 * Renders a resource's loggable identifiers as JSON, with ",..." inserted before the last
 * character.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.utils.JSON;

import java.util.Map;

public interface LoggableAPIResource {
    Map<String, Object> getLoggableIdentifiers();
    
    default String getFormattedLoggableIdentifer() {
        StringBuilder sb = new StringBuilder(JSON.json(getLoggableIdentifiers()));
        // For example, {"id":"a"} becomes {"id":"a",...}.
        sb.insert(sb.length()-1, ",...");
        return sb.toString();
    }
}
