/*
 * Enum of organization types with fixed codes 0 to 3 and no platform constants behind them.
 */
package talreTo.remotePhone.sync;

public enum OrganizationType
{
	NONE(-1),
	CUSTOM(0),
    HOME(1),
    WORK(2),
    OTHER(3);

    private int code;
    
    /**
     * Codes outside 0 to 3, including -1, return NONE.
     */
    public static OrganizationType fromCode(int code)
    {
    	OrganizationType result = NONE;
    	
    	switch(code)
    	{
    		case 0: result = CUSTOM; break;
    		case 1: result = HOME; break;
    		case 2: result = WORK; break;
    		case 3: result = OTHER; break;
    	}
    	
    	return result;
    }
    
	OrganizationType(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
