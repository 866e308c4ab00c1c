/*
 * Wraps the Android phone type constants in an enum so PhoneNumber can write a stable integer
 * code, and fromCode converts a raw platform value back. Each constant carries the platform value
 * it mirrors, so getCode returns exactly that column value. NONE holds -1 and is the result for
 * anything fromCode does not recognise.
 */
package talreTo.remotePhone.sync;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public enum PhoneNumberType
{
	/**
	 * NONE is matched by no switch case, but fromCode(-1) still returns it through the default.
	 */
	NONE(-1),
	CUSTOM(Phone.TYPE_CUSTOM),
    HOME(Phone.TYPE_HOME),
    MOBILE(Phone.TYPE_MOBILE),
    WORK(Phone.TYPE_WORK),
    FAX_WORK(Phone.TYPE_FAX_WORK),
    FAX_HOME(Phone.TYPE_FAX_HOME),
    PAGER(Phone.TYPE_PAGER),
    OTHER(Phone.TYPE_OTHER),
    CALLBACK(Phone.TYPE_CALLBACK),
    CAR(Phone.TYPE_CAR),
    COMPANY_MAIN(Phone.TYPE_COMPANY_MAIN),
    ISDN(Phone.TYPE_ISDN),
    MAIN(Phone.TYPE_MAIN),
    OTHER_FAX(Phone.TYPE_OTHER_FAX),
    RADIO(Phone.TYPE_RADIO),
    TELEX(Phone.TYPE_TELEX),
    TTY_TDD(Phone.TYPE_TTY_TDD),
    WORK_MOBILE(Phone.TYPE_WORK_MOBILE),
    WORK_PAGER(Phone.TYPE_WORK_PAGER),
    ASSISTANT(Phone.TYPE_ASSISTANT),
    MMS(Phone.TYPE_MMS);
    
    /**
     * Set once in the constructor and read only through getCode.
     */
    private int code;
    
    /**
     * The switch lists the twenty-one platform-backed constants one by one. A constant added above
     * also needs a case here, or fromCode returns NONE for its code.
     */
    public static PhoneNumberType fromCode(int code)
    {
    	PhoneNumberType result = NONE;
    	
    	switch(code)
    	{
    		case Phone.TYPE_CUSTOM: result = CUSTOM; break;
    		case Phone.TYPE_HOME: result = HOME; break;
    		case Phone.TYPE_MOBILE: result = MOBILE; break;
    		case Phone.TYPE_WORK: result = WORK; break;
    		case Phone.TYPE_FAX_WORK: result = FAX_WORK; break;
    		case Phone.TYPE_FAX_HOME: result = FAX_HOME; break;
    		case Phone.TYPE_PAGER: result = PAGER; break;
    		case Phone.TYPE_OTHER: result = OTHER; break;
    		case Phone.TYPE_CALLBACK: result = CALLBACK; break;
    		case Phone.TYPE_CAR: result = CAR; break;
    		case Phone.TYPE_COMPANY_MAIN: result = COMPANY_MAIN; break;
    		case Phone.TYPE_ISDN: result = ISDN; break;
    		case Phone.TYPE_MAIN: result = MAIN; break;
    		case Phone.TYPE_OTHER_FAX: result = OTHER_FAX; break;
    		case Phone.TYPE_RADIO: result = RADIO; break;
    		case Phone.TYPE_TELEX: result = TELEX; break;
    		case Phone.TYPE_TTY_TDD: result = TTY_TDD; break;
    		case Phone.TYPE_WORK_MOBILE: result = WORK_MOBILE; break;
    		case Phone.TYPE_WORK_PAGER: result = WORK_PAGER; break;
    		case Phone.TYPE_ASSISTANT: result = ASSISTANT; break;
    		case Phone.TYPE_MMS: result = MMS; break;
    	}
    	
    	return result;
    }

	PhoneNumberType(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
