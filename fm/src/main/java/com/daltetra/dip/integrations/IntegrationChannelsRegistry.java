/*
 * Process-wide map from channel type string to its meta, used to choose configuration classes.
 * Being a LinkedHashMap, getAllMeta yields metas in registration order.
 */
package com.daltetra.dip.integrations;

import com.google.common.collect.Maps;

import java.util.Map;

public class IntegrationChannelsRegistry {

	static Map<String, IntegrationChannelMeta> library = Maps.newLinkedHashMap();
	

	public static IntegrationChannelMeta getMeta(String type) {
		if (library.containsKey(type)) {
			return library.get(type);
		}
		// Unknown types throw Error instead of returning null.
		throw new Error("Unknown messaging channel type " + type);
	}
	
	public static Iterable<IntegrationChannelMeta> getAllMeta() {
		return library.values();
	}

	public static void register(IntegrationChannelMeta IntegrationChannelMeta) {
		// Registering a type again replaces its meta.
		library.put(IntegrationChannelMeta.getType(), IntegrationChannelMeta);
	}
}
