/*
 * Mirrors the Android SMS message type constants as an enum. Message2 writes the code as a single
 * byte, and fromCode maps a stored type value back to a folder.
 */
package talreTo.remotePhone.sync;

import android.provider.Telephony.Sms;

public enum MessageFolder
{
	/**
	 * NONE(-1) is the fallback from fromCode; Message2 writes it as byte 0xFF.
	 */
	NONE(-1),
    INBOX(Sms.MESSAGE_TYPE_INBOX),
    SENT(Sms.MESSAGE_TYPE_SENT),
    DRAFT(Sms.MESSAGE_TYPE_DRAFT),
    OUTBOX(Sms.MESSAGE_TYPE_OUTBOX),
    FAILED(Sms.MESSAGE_TYPE_FAILED),
    QUEUED(Sms.MESSAGE_TYPE_QUEUED);
    
    private int code;
    
    /**
     * Only the six listed constants map to folders; every other value leaves the NONE default.
     */
    public static MessageFolder fromCode(int code)
    {
    	MessageFolder result = NONE;
    	
    	switch (code)
    	{
    		case Sms.MESSAGE_TYPE_INBOX: result = INBOX; break;
    		case Sms.MESSAGE_TYPE_SENT: result = SENT; break;
    		case Sms.MESSAGE_TYPE_DRAFT: result = DRAFT; break;
    		case Sms.MESSAGE_TYPE_OUTBOX: result = OUTBOX; break;
    		case Sms.MESSAGE_TYPE_FAILED: result = FAILED; break;
    		case Sms.MESSAGE_TYPE_QUEUED: result = QUEUED; break;
    	}
    	
    	return result;
    }
    
    MessageFolder(int code)
    {
    	this.code = code;
    }
    
    public int getCode()
    {
    	return code;
    }
}
