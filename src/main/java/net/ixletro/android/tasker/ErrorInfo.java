/*
 * Carries a message id with its format arguments, so the message text can be built later.
 */
package net.ixletro.android.tasker;

/** A numbered message with its arguments, e.g. why a scene does not suit a dialog. */
public class ErrorInfo {
	public final int messageId;
	public final Object[] args;

	public ErrorInfo(int messageId, Object... args) {
		this.messageId = messageId;
		this.args = args;
	}
}
