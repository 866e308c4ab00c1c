/*
 * Writes the nine name parts of a contact as consecutive strings with no presence markers, so each
 * call writes every field.
 */
package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class PersonName
{
	public String prefix; 
	public String suffix;
	public String phoneticGivenName;
	public String phoneticMiddleName;
	public String phoneticFamilyName;
	public String givenName;
	public String middleName;
	public String familyName;
	public String nickname;

	/**
	 * Wire order is prefix, given, middle, family, suffix, the three phonetic parts, then
	 * nickname, which differs from declaration order. A reader must use this order. Null handling
	 * rests on StreamUtils.writeString.
	 */
	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeString(stream, prefix);
		StreamUtils.writeString(stream, givenName);
		StreamUtils.writeString(stream, middleName);
		StreamUtils.writeString(stream, familyName);
		StreamUtils.writeString(stream, suffix);
		StreamUtils.writeString(stream, phoneticGivenName);
		StreamUtils.writeString(stream, phoneticMiddleName);
		StreamUtils.writeString(stream, phoneticFamilyName);
		StreamUtils.writeString(stream, nickname);
	}
}
