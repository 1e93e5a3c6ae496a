package bd.nexus.view.cn.drilldown.callmodel;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Describes a change of the call data.
 * 
 * If {@link #isAll()} is true, other fields are null.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CallDataChangeEvent
{
	/** if all is true, change and delChange are always null */
	final boolean all;
	
	final SampleCallData.Change change;
	final SampleCallData.Change delChange;

	/**
	 * Builds a partial change, so all is false; change and delChange are passed through as given.
	 */
	public static CallDataChangeEvent some (SampleCallData.Change change, SampleCallData.Change delChange)
	{
		return new CallDataChangeEvent(false, change, delChange);
	}

	/**
	 * Signals that everything changed, so both change fields are null.
	 */
	public static CallDataChangeEvent all()
	{
		return new CallDataChangeEvent(true, null, null);
	}
}
