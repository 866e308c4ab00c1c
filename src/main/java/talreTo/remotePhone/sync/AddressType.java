/*
 * Maps Android postal address type constants to an enum, so addresses carry a typed value whose
 * integer code is written to the stream.
 */
package talreTo.remotePhone.sync;

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public enum AddressType
{
	/**
	 * NONE uses -1 and is what fromCode returns for any unlisted code.
	 */
	NONE(-1),
	CUSTOM(StructuredPostal.TYPE_CUSTOM),
    HOME(StructuredPostal.TYPE_HOME),
    WORK(StructuredPostal.TYPE_WORK),
    OTHER(StructuredPostal.TYPE_OTHER);

    private int code;
	
    /**
     * Unknown codes match no case and keep the NONE default.
     */
    public static AddressType fromCode(int code)
    {
    	AddressType result = NONE;
    	
    	switch (code)
    	{
    		case StructuredPostal.TYPE_CUSTOM: result = CUSTOM; break;
    		case StructuredPostal.TYPE_HOME: result = HOME; break;
    		case StructuredPostal.TYPE_WORK: result = WORK; break;
    		case StructuredPostal.TYPE_OTHER: result = OTHER; break;
    	}
    	
    	return result;
    }
    
	AddressType(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
