/*
 * Gives no-op defaults for several ProgressDone methods, so subclasses only add what they need.
 * Cancellation is always reported as false, and the text as null.
 */
package bd.uiutil;

import legacy.bd.framework.ProgressDone;

abstract public class ProgressDoneAdapter implements ProgressDone {
	public void setMeasureMode(boolean mode) {}

	@Override
	public void setText(String text) {}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override 
	public String getText() { return null; }

	@Override
	public void setIndeterminate(boolean indet) {}

}
