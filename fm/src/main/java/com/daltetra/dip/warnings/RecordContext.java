/*
 * Keeps an optional file name and line number for a record, formats whichever are set, and
 * supplies fallback values when they are unset.
 */
package com.daltetra.dip.warnings;

public class RecordContext {
	
	private String file;
	private Long line;

	public String describe() {
		// Each set field adds "key=value " with a trailing space, so a context with neither set
		// describes as an empty string.
		String s = "";
		if (file != null)
			s += "file=" + file + " ";
		if (line != null)
			s += "line=" + line + " ";
		return s;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFileNoNull() {
		return file == null ? "unk" : file;
	}

	public void setLine(long line) {
		this.line = line;
	}

	public Long getLineNoNull() {
		return line == null ? -1 : line;
	}

}
