package teamspeak;

/**
 * Java handle to a client record held on the Go side. Each getter and setter is a native call
 * keyed by refnum.
 */
public final class Client implements go.Seq.Proxy {
	static { Teamspeak.touch(); }
	
	private final int refnum;
	
	/**
	 * Adds a Go-side reference before the refnum crosses over, keeping the record alive meanwhile.
	 */
	@Override public final int incRefnum() {
        	go.Seq.incGoRef(refnum, this);
        	return refnum;
    	}
	
	/**
	 * Wraps an existing Go record and ties its lifetime to this proxy through trackGoRef.
	 */
	Client(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	public Client() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
   	// ID returns the value of property "ID".
   	public native long getID();
   	// ID sets the value of property "ID" to v.
   	public native void setID(long v);
   		
   	// Nickname returns the value of property "Nickname".
   	public native String getNickname();
   	// Nickname sets the value of property "Nickname" to v.
   	public native void setNickname(String v);
   		
   	// UID returns the value of property "UID".
   	public native String getUID();
   	// UID sets the value of property "UID" to v.
   	public native void setUID(String v);
   		
   	// ChannelID returns the value of property "ChannelID".
   	public native String getChannelID();
   	// ChannelID sets the value of property "ChannelID" to v.
   	public native void setChannelID(String v);
   		
   	// IsSelf returns the value of property "IsSelf".
   	public native boolean getIsSelf();
   	// IsSelf sets the value of property "IsSelf" to v.
   	public native void setIsSelf(boolean v);
   		
	/**
	 * Compares by value: ID and IsSelf as primitives, and the three strings with null matching
	 * only null. Distinct handles holding equal data are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Client)) {
        		return false;
    		}
    		
    		Client that = (Client) o;
    		if (this.getID() != that.getID()) {
    			return false;
    		}
    		String thisNickname = this.getNickname();
		String thatNickname = that.getNickname();
		if (thisNickname == null) {
			if (thatNickname != null) {
				return false;
			}
		} else if (!thisNickname.equals(thatNickname)) {
			return false;
		}
		String thisUID = this.getUID();
		String thatUID = that.getUID();
		if (thisUID == null) {
			if (thatUID != null) {
				return false;
			}
		} else if (!thisUID.equals(thatUID)) {
			return false;
		}
		String thisChannelID = this.getChannelID();
		String thatChannelID = that.getChannelID();
		if (thisChannelID == null) {
			if (thatChannelID != null) {
				return false;
			}
		} else if (!thisChannelID.equals(thatChannelID)) {
			return false;
		}
		if (this.getIsSelf() != that.getIsSelf()) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// ID and IsSelf are boxed to Long and Boolean, so the hash covers exactly the five fields
		// that equals checks.
		return java.util.Arrays.hashCode(new Object[] {this.getID(), this.getNickname(), this.getUID(), this.getChannelID(), this.getIsSelf()});
	}
	
	@Override
	public String toString() {
        	StringBuilder b = new StringBuilder();
        	b.append("Client").append("{");
        	b.append("ID:").append(this.getID()).append(",");
        	b.append("Nickname:").append(this.getNickname()).append(",");
        	b.append("UID:").append(this.getUID()).append(",");
        	b.append("ChannelID:").append(this.getChannelID()).append(",");
        	// A comma follows every field, e.g.
        	// "Client{ID:5,Nickname:a,UID:u,ChannelID:1,IsSelf:false,}".
        	b.append("IsSelf:").append(this.getIsSelf()).append(",");
        	return b.append("}").toString();
    	}
    		
}
