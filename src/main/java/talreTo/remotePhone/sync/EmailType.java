/*
 * Wraps Android email type constants in an enum whose code is written to the stream; fromCode
 * turns a raw column value back into the enum.
 */
package talreTo.remotePhone.sync;

import android.provider.ContactsContract.CommonDataKinds.Email;

public enum EmailType
{
	NONE(-1),
	CUSTOM(Email.TYPE_CUSTOM),
    HOME(Email.TYPE_HOME),
    WORK(Email.TYPE_WORK),
    OTHER(Email.TYPE_OTHER),
    MOBILE(Email.TYPE_MOBILE);
    
	private int code;
	
    /**
     * Any value other than the five listed constants, including NONE's own -1, falls through and
     * returns NONE.
     */
    public static EmailType fromCode(int code)
    {
    	EmailType result = NONE;
    	
    	switch (code)
    	{
    		case Email.TYPE_CUSTOM: result = CUSTOM; break;
    		case Email.TYPE_HOME: result = HOME; break;
    		case Email.TYPE_WORK: result = WORK; break;
    		case Email.TYPE_OTHER: result = OTHER; break;
    		case Email.TYPE_MOBILE: result = MOBILE; break;
    	}
    	
    	return result;
    }
    
	EmailType(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
