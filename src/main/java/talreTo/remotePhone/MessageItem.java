/*
 * Holds a title, a subtitle, a kind code and several boolean flags, with equality defined over the
 * kind, most of the flags and both texts.
 */
package talreTo.remotePhone;

public class MessageItem {
    public CharSequence title;
    public CharSequence subtitle;
    public int kind;
    public boolean selected;
    public boolean enabled;
    public boolean pinned;
    public boolean checked;
    public boolean serviceRunning;
    public boolean connected;

    /**
     * Compares kind, selected, enabled, pinned and checked, then title and subtitle, where two
     * nulls match and null against non-null does not; serviceRunning and connected are ignored, so
     * items that differ only in those are equal.
     */
    @Override
    public boolean equals(Object obj) {
	boolean b = false;
	if (obj instanceof MessageItem) {
	    MessageItem item = (MessageItem) obj;
	    boolean b2 = kind == item.kind && selected == item.selected && enabled == item.enabled &&
		    pinned == item.pinned && checked == item.checked;
	    if (b2) {
		if (title == null && item.title == null) {
		    b2 = true;
		} else {
		    if (title != null) {
			b2 = title.equals(item.title);
		    } else {
			b2 = false;
		    }
		}
	    }
	    if(b2) {
		if (subtitle == null && item.subtitle == null) {
		    b2 = true;
		} else {
		    if (subtitle != null) {
			b2 = subtitle.equals(item.subtitle);
		    } else {
			b2 = false;
		    }
		}
	    }
	    b = b2;
	}

	return b;
    }
}
