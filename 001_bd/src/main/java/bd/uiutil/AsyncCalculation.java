/*
 * Lets a calculation report whether it is pending, failed or succeeded.
 */
package bd.uiutil;

public interface AsyncCalculation
{
	public static enum AsyncStatus {PENDING, FAILED, SUCCEEDED};
	
	public AsyncStatus getCalculationStatus();
}
