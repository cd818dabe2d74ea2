/*
 * Models one configurable setup step of an instance: its type, an enabled flag, free-form JSON
 * parameters and an optional description. The nested enum gives each type two defaults, whether it
 * can be replayed and whether it needs a restart. canBeReplayed and needRestart return those
 * defaults, except for RUN_ANSIBLE_TASKS, whose answer depends on the "stage" parameter. A static
 * initializer registers a custom adapter with the project's JSON helper when the class is first
 * initialized; that adapter disables actions whose type is unknown and turns a missing enabled
 * field into true.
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

public class SetupAction {
    /**
     * The first constructor argument is the replayable default and the second is the restart
     * default, so INSTALL_SYSTEM_PACKAGES(true, false) can be replayed without a restart.
     */
    public static enum SetupActionType {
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
        INSTALL_CODE_ENV_WITH_PRESET(true, false),
        UPDATE_DSS_PORT(false, false),
        SETUP_NONE_K8S_AND_SPARK(false, false),
        INSTALL_DEPRECATED_PYTHON(true, false);
        ;

        SetupActionType(boolean isReplayable, boolean needRestart) {
            this.isReplayable = isReplayable;
            this.needRestart = needRestart;
        }

        public boolean isReplayable() {
            return this.isReplayable;
        }

        public boolean needRestart() {
            return this.needRestart;
        }

        private boolean isReplayable, needRestart;
    }

    public SetupActionType type;
    /**
     * Applies to objects built through the constructor; the deserializer below restores this
     * default separately for parsed JSON.
     */
    public boolean enabled = true;
    public JsonObject params = new JsonObject();
    public String description = null;

    public SetupAction(SetupActionType type) {
        this.type = type;
    }

    /**
     * A named, non-generic subclass keeps SetupAction as the element type in its generic
     * superclass, so reflection-based JSON parsing can target this class and still know what the
     * list holds.
     */
    public static class SetupActionList extends ArrayList<SetupAction>{
        private static final long serialVersionUID = 1L;
    }

    static {
        JSON.registerAdapter(SetupAction.class, new JSON.Adapter<SetupAction>() {
            @Override
            public SetupAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // A fresh Gson has no adapter registered for SetupAction, so parsing here does not
                // call back into this adapter and recurse.
                SetupAction t = new Gson().fromJson(json, SetupAction.class);
                // Gson sets an enum field to null when the JSON name matches no constant, so an
                // action of an unknown type is kept but disabled instead of making the whole parse
                // fail.
                if (t.type == null) {
                    // on ne plante pas si une action est inconnue ... et on la désactive
                    t.enabled = false;
                    return t;
                }

                JsonObject jObject = (JsonObject) json;
                // SetupAction has no no-arg constructor, so Gson creates it without running field
                // initializers and an absent "enabled" would read false; this line puts back the
                // default of true.
                if (!jObject.has("enabled"))
                    // activée par défaut quand le champ est absent
                    t.enabled = true;
                return t;
            }

            @Override
            public JsonElement serialize(SetupAction t, Type typeOfSrc, JsonSerializationContext context) {
                // Uses a fresh Gson for the same reason as deserialization: the default reflective
                // serialization, without recursing into this adapter.
                return new Gson().toJsonTree(t);
            }
        });
    }

    /**
     * For example, RUN_ANSIBLE_TASKS with stage "after_dss_startup" returns true, while any other
     * stage or no stage returns false, even though the enum default is true.
     */
    public boolean canBeReplayed() {
        if (this.type == SetupActionType.RUN_ANSIBLE_TASKS) {
            return this.isAnsibleAfterDSSStartup();
        }
        return this.type.isReplayable();
    }

    public boolean needRestart() {
        if (this.type == SetupActionType.RUN_ANSIBLE_TASKS) {
            // This is the inverse of the replay rule: Ansible tasks that run after DSS startup
            // need no restart, and all other stages do.
            return !this.isAnsibleAfterDSSStartup();
        }
        return this.type.needRestart();
    }

    private boolean isAnsibleAfterDSSStartup() {
        // A missing "stage" key gives null, which equalsIgnoreCase treats as no match; the
        // comparison ignores case, so "AFTER_DSS_STARTUP" also matches.
        JsonElement jsonStage = this.params.get("stage");
        String stage = jsonStage == null ? null : jsonStage.getAsString();
        return "after_dss_startup".equalsIgnoreCase(stage);
    }
}
