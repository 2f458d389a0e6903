package teamspeak;

/**
 * Java handle to a channel record held on the Go side. Every property read or write below is a
 * native call keyed by refnum.
 */
public final class Channel implements go.Seq.Proxy {
	static { Teamspeak.touch(); }
	
	private final int refnum;
	
	/**
	 * Adds a Go-side reference before the refnum is handed across, so the record stays alive while
	 * the receiver uses it.
	 */
	@Override public final int incRefnum() {
        	go.Seq.incGoRef(refnum, this);
        	return refnum;
    	}
	
	/**
	 * Wraps an existing Go record. trackGoRef ties that record's lifetime to this proxy.
	 */
	Channel(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	public Channel() {
		// Allocates a fresh Go record. It is tracked on the next line, like handles received from
		// Go.
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
   	// ID returns the value of property "ID".
   	public native String getID();
   	// ID sets the value of property "ID" to v.
   	public native void setID(String v);
   		
   	// Name returns the value of property "Name".
   	public native String getName();
   	// Name sets the value of property "Name" to v.
   	public native void setName(String v);
   		
   	// ParentID returns the value of property "ParentID".
   	public native String getParentID();
   	// ParentID sets the value of property "ParentID" to v.
   	public native void setParentID(String v);
   		
   	// Description returns the value of property "Description".
   	public native String getDescription();
   	// Description sets the value of property "Description" to v.
   	public native void setDescription(String v);
   		
	/**
	 * Equality is by value, not by refnum: two handles are equal when all four properties match,
	 * and a null only matches a null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Channel)) {
        		return false;
    		}
    		
    		Channel that = (Channel) o;
    		String thisID = this.getID();
		String thatID = that.getID();
		if (thisID == null) {
			if (thatID != null) {
				return false;
			}
		} else if (!thisID.equals(thatID)) {
			return false;
		}
		String thisName = this.getName();
		String thatName = that.getName();
		if (thisName == null) {
			if (thatName != null) {
				return false;
			}
		} else if (!thisName.equals(thatName)) {
			return false;
		}
		String thisParentID = this.getParentID();
		String thatParentID = that.getParentID();
		if (thisParentID == null) {
			if (thatParentID != null) {
				return false;
			}
		} else if (!thisParentID.equals(thatParentID)) {
			return false;
		}
		String thisDescription = this.getDescription();
		String thatDescription = that.getDescription();
		if (thisDescription == null) {
			if (thatDescription != null) {
				return false;
			}
		} else if (!thisDescription.equals(thatDescription)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same four properties that equals compares, so equal channels always hash
		// alike.
		return java.util.Arrays.hashCode(new Object[] {this.getID(), this.getName(), this.getParentID(), this.getDescription()});
	}
	
	@Override
	public String toString() {
        	StringBuilder b = new StringBuilder();
        	b.append("Channel").append("{");
        	b.append("ID:").append(this.getID()).append(",");
        	b.append("Name:").append(this.getName()).append(",");
        	b.append("ParentID:").append(this.getParentID()).append(",");
        	// Every field, the last included, is followed by a comma, e.g.
        	// "Channel{ID:1,Name:a,ParentID:0,Description:x,}". Null values print as "null".
        	b.append("Description:").append(this.getDescription()).append(",");
        	return b.append("}").toString();
    	}
    		
}
