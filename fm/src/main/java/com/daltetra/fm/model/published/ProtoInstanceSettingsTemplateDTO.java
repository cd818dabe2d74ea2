/*
 * Carries only a label for an instance settings template.
 */
package com.daltetra.fm.model.published;

public class ProtoInstanceSettingsTemplateDTO {
	public String label;
}
