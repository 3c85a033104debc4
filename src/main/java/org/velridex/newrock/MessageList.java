/*
 * A plain data holder of six strings for one pushed message, filled through setters, with every
 * field null until it is set. It has no checks and no behaviour beyond get and set, so any format
 * rules for the timestamp or mode are set by the code that fills it.
 */
package org.velridex.newrock;

/** A pushed contact message as NewWorkDBHelper stores it. */
public class MessageList {
	private String visitor;
	private String mode;
	private String content;
	private String path;
	private String timestamp;
	private String other;

	public String getVisitor() {
		return visitor;
	}

	public void setVisitor(String visitor) {
		this.visitor = visitor;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}
}
