/*
 * Holds a caller's display name and hidden flag, with equals matching both fields and treating two
 * null names as equal.
 */
package talreTo.remotePhone;

public class CallerInfo
{
 public CharSequence displayName; // display name, null if no display name is available
 public boolean hidden; 
  
 public boolean equals(Object o)
 {
   boolean res = o instanceof CallerInfo;
   if (res)
   {
     CallerInfo ci = (CallerInfo)o; 
     res = ci.hidden == hidden && 
           (ci.displayName == null && displayName == null ||
            ci.displayName != null && ci.displayName.equals(displayName));
   }
   
   return res;
 }
 
}
