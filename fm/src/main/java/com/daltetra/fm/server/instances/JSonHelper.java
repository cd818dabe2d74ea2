/*
 * Converts setup action lists to and from JSON, mapping a null list in either direction to an
 * empty SetupActionList so callers never receive null.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.SetupAction;

public class JSonHelper {
    public static SetupAction.SetupActionList parseJsonSetupActions(String setupActions) {
    	SetupAction.SetupActionList result = JSON.parse(setupActions, SetupAction.SetupActionList.class);
    	if ( result == null ) {
    		return new SetupAction.SetupActionList();
    	} else {
    		return result;
    	}
    }
    
    public static String toJsonString(SetupAction.SetupActionList setupActions) {
    	return JSON.json((setupActions != null) ? setupActions : new SetupAction.SetupActionList());
    }
}
