/*
 * Holds simulator settings as strings keyed "step/duration", "step/fail" or "step/crash", seeded
 * with default durations for VM, disk, snapshot, agent and agent-command steps. Reads, counter
 * updates, copies and merges of the map go through methods synchronized on the instance, so agent
 * threads can consume counters while callers change values.
 */
package com.daltetra.fm.simulator;

import java.util.HashMap;
import java.util.Map;

public class SimulatorVariables {
	/**
	 * Returns a new mutable map on each call; no fail or crash keys are seeded, so those counters
	 * read as 0.
	 */
	public static Map<String, String> defaultVariables() {
		Map<String, String> result = new HashMap<String, String>();
		
		result.put("vm.describe/duration", "100");
		result.put("vm.create/duration", "1000");
		result.put("vm.attach-volume/duration", "1000");
		result.put("vm.start/duration", "1000");
		result.put("vm.stop/duration", "1000");
		result.put("vm.terminate/duration", "1000");
		result.put("disk.create/duration", "1000");
		result.put("disk.create-from-snapshot/duration", "1000");
		result.put("disk.delete/duration", "1000");
		result.put("disk-snapshot.create/duration", "1000");
		result.put("disk-snapshot.delete/duration", "1000");
		
		result.put("agent.bootstrap/duration", "1000");
		result.put("agent.initialize/duration", "1000");
		result.put("agent.start-dss/duration", "1000");
		result.put("agent.auto-restart/duration", "1000");
		
		result.put("agent-command.restart-dss/duration", "1000");
		result.put("agent-command.send-logs/duration", "1000");
		result.put("agent-command.grow-filesystem/duration", "1000");
		
		return result;
	}

	private Map<String, String> variables = defaultVariables();
	
	public synchronized String getVariable(String name) {
		return variables.get(name);
	}
	
	/**
	 * A missing or empty value gives 0, and non-numeric text raises a RuntimeException naming the
	 * step; "agent.bootstrap" reads "agent.bootstrap/duration", which is 1000 by default.
	 */
	public long getDurationVariable(String variableName) {
		try {
			String variable = getVariable(variableName + "/duration");
			if (variable != null && variable.length() > 0) {
				return Long.parseLong(variable);				
			} else {
				return 0;
			}
		} catch (NumberFormatException e) {
			throw new RuntimeException("Failed to retrieve duration variable: " + variableName);
		}
	}
	
	public int getFailVariableAndDecrement(String variableName) {
		return getIntVariableAndDecrement(variableName + "/fail");
	}
	
	public int getCrashVariableAndDecrement(String variableName) {
		return getIntVariableAndDecrement(variableName + "/crash");
	}
	
	/**
	 * Null or "false" gives 0 and "true" gives Integer.MAX_VALUE, and neither is changed. A number
	 * above 0 is returned and stored one lower, so "2" yields 2, then 1, then 0. Zero and negative
	 * values come back unchanged, and other text throws NumberFormatException.
	 */
	private synchronized int getIntVariableAndDecrement(String name) {
		String variable = variables.get(name);
		if (variable == null || "false".equalsIgnoreCase(variable)) {
			return 0;
		} else if ("true".equalsIgnoreCase(variable)) {
			return Integer.MAX_VALUE;
		} else {
			int result = Integer.parseInt(variable);
			if (result > 0) {
				variables.put(name, String.valueOf(result - 1));
			}
			return result;
		}
	}
	
	/**
	 * Returns a copy, so callers cannot change the live map through it.
	 */
	public synchronized Map<String, String> getVariables() {
		return new HashMap<String, String>(variables);
	}
	
	/**
	 * Merges into the current map: keys absent from the argument keep their values, and none are
	 * removed.
	 */
	public synchronized void setVariables(Map<String, String> variables) {
		this.variables.putAll(variables);
	}
}
