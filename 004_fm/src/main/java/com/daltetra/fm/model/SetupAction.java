/*
 * Models one configurable setup step for an instance as a type, an enabled flag and free-form JSON
 * params. Each type declares whether it can be replayed and whether applying it needs a restart,
 * and canBeReplayed and needRestart return those flags. RUN_ANSIBLE_TASKS is the exception: its
 * answers depend on the "stage" param. A static block registers a JSON adapter so that
 * deserialization disables actions whose type is not recognised and enables actions that carry no
 * explicit flag.
 */
package com.daltetra.fm.model;

import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * A setup task for a daltetra instance
 */
public class SetupAction {
	public SetupActionType type;

	public enum SetupActionType {
		RUN_ANSIBLE_TASKS(true, true),
		INSTALL_SYSTEM_PACKAGES(true, false),
		INSTALL_DSS_PLUGINS_FROM_STORE(false, false),
		SETUP_K8S_AND_SPARK(false, false),
		SETUP_RUNTIME_DATABASE(false, false),
		SETUP_MUS_AUTOCREATE(false, false),
		SETUP_UI_CUSTOMIZATION(false, false),
		SETUP_MEMORY_SETTINGS(false, false),
		SETUP_GRAPHICS_EXPORT(false, false),
		ADD_AUTHORIZED_KEY(true, false),
		INSTALL_JDBC_DRIVER(false, false),
		SETUP_ADVANCED_SECURITY(false, false),
		SETUP_INSTANCE_NAME(false, false),
		SETUP_SECURE_COOKIES(false, false),
		ADD_ENV_VARIABLES(true, true),
		ADD_PROPERTIES(true, true),
		ADD_SSH_KEY(true, false),
		ADD_CA_TO_TRUSTSTORE(true, true),
		SETUP_PROXY(true, true),
		INSTALL_CODE_ENV_WITH_PRESET(true, false);

		/**
		 * The first constructor argument feeds isReplayable and the second feeds needRestart. Only
		 * the enum constants set them, and nothing changes them afterwards.
		 */
		private boolean isReplayable;
		private boolean needRestart;

		SetupActionType(boolean isReplayable, boolean needRestart) {
			this.isReplayable = isReplayable;
			this.needRestart = needRestart;
		}

		public boolean isReplayable() {
			return isReplayable;
		}

		public boolean needRestart() {
			return needRestart;
		}
	}

	public SetupAction(SetupActionType type) {
		this.type = type;
	}

	public boolean enabled = true;
	public JsonObject params = new JsonObject();

	public static class SetupActionList extends ArrayList<SetupAction>{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * RUN_ANSIBLE_TASKS ignores its own enum flags here. It is replayable only when its stage is
	 * after_dss_startup, which is exactly when needRestart returns false for it.
	 */
	public boolean canBeReplayed() {
		if (type == SetupActionType.RUN_ANSIBLE_TASKS) {
			return isAnsibleAfterDSSStartup();
		} else {
			return this.type.isReplayable();
		}
	}

	public boolean needRestart() {
		if (type == SetupActionType.RUN_ANSIBLE_TASKS) {
			// Ansible tasks run after DSS startup need no restart
			return !isAnsibleAfterDSSStartup();
		} else {
			return this.type.needRestart();
		}
	}

	private boolean isAnsibleAfterDSSStartup() {
		JsonElement jsonStage = params.get("stage");
		// When the "stage" key is missing, stage is null and the comparison returns false, so the
		// tasks count as needing a restart and as not replayable. A value of "AFTER_DSS_STARTUP"
		// matches, because case is ignored.
		String stage = jsonStage == null ? null : jsonStage.getAsString();
		return "after_dss_startup".equalsIgnoreCase(stage);
	}

	static {
		JSON.registerAdapter(SetupAction.class, new JSON.Adapter<SetupAction>() {
			@Override
			public SetupAction deserialize(JsonElement jsonElement, Type scriptType,
										   JsonDeserializationContext jsonDeserializationContext) {
				// A plain Gson without this adapter reads the fields, and the adapter only adjusts
				// the result afterwards.
				SetupAction setupAction = new Gson().fromJson(jsonElement, SetupAction.class);
				// An unknown enum value deserializes to null, so such actions are disabled.
				if (setupAction.type == null) {
					setupAction.enabled = false;
					return setupAction;
				}
				// The cast assumes every serialized action is a JSON object.
				if (!((JsonObject) jsonElement).has("enabled")) {
					// default to enabled when the field is absent from the json
					setupAction.enabled = true;
				}
				return setupAction;
			}

			@Override
			public JsonElement serialize(SetupAction task, Type type, JsonSerializationContext ctx) {
				return new Gson().toJsonTree(task);
			}
		});
	}
}
