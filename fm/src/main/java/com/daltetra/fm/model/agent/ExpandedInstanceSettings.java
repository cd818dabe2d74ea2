/*
 * Holds an instance's setup actions and authorized SSH keys, both of which start empty rather than
 * null.
 */
package com.daltetra.fm.model.agent;

import com.daltetra.fm.model.SetupAction;

import java.util.ArrayList;
import java.util.List;

public class ExpandedInstanceSettings {
	public SetupAction.SetupActionList setupActions = new SetupAction.SetupActionList();
	public List<String> authorizedSSHKeys = new ArrayList<>();
}
