/*
 * Actions an update may need, ranked by level from 0 to 3.
 */
package com.daltetra.fm.model.published;

public enum UpdateAction {
	NO_ACTION_REQUIRED(0), REQUIRES_REPLAY_SETUP_ACTIONS(1), REQUIRES_REBOOT(2), REQUIRES_REPROVISION(3);

	public final int level;
	private UpdateAction(int level) {
		this.level = level;
	}

	/**
	 * Returns the higher level; a tie or null keeps this, e.g.
	 * REQUIRES_REBOOT.max(REQUIRES_REPROVISION) gives REQUIRES_REPROVISION.
	 */
	public UpdateAction max(UpdateAction other) {
		if(other == null) {
			return this;
		} else {
			return (this.level >= other.level) ? this : other;
		}
	}
}
