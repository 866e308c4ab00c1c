package talreTo.remotePhone.sync;

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public enum AddressType
{
	NONE(-1),
	CUSTOM(StructuredPostal.TYPE_CUSTOM),
    /**
     * WORK and OTHER use literal codes rather than the StructuredPostal constants, and fromCode
     * matches these same literals.
     */
    WORK(1),
    OTHER(2);

    private int code;
	
    public static AddressType fromCode(int code)
    {
    	// Unmatched codes, including -1, map to NONE.
    	AddressType result = NONE;
    	
    	switch (code)
    	{
    		case StructuredPostal.TYPE_CUSTOM: result = CUSTOM; break;
    		case 1: result = WORK; break;
    		case 2: result = OTHER; break;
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
