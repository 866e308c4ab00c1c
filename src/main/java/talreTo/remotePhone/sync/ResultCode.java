/*
 * Lists result codes with fixed integers: OK is 1, errors are 2 to 5, and NONE is 0xFF.
 */
package talreTo.remotePhone.sync;

public enum ResultCode
{
	OK(1),
	ErrorGeneric(2),
	ErrorNoService(3),
	ErrorRadioOff(4),
	ErrorMaximumSMSPerMonth(5),
	NONE(0xFF);
	
	private int code;
	
	ResultCode(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
