package teamspeak;

/**
 * Java handle to a text-message record held on the Go side. Each property access is a native call
 * keyed by refnum.
 */
public final class TextMsg implements go.Seq.Proxy {
	static { Teamspeak.touch(); }
	
	private final int refnum;
	
	/**
	 * Adds a Go-side reference before the refnum is handed across, keeping the record alive for
	 * the receiver.
	 */
	@Override public final int incRefnum() {
        	go.Seq.incGoRef(refnum, this);
        	return refnum;
    	}
	
	/**
	 * Wraps an existing Go record and registers it with trackGoRef, so it stays reachable while
	 * this proxy lives.
	 */
	TextMsg(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	public TextMsg() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
   	// InvokerName returns the value of property "InvokerName".
   	public native String getInvokerName();
   	// InvokerName sets the value of property "InvokerName" to v.
   	public native void setInvokerName(String v);
   		
   	// InvokerUID returns the value of property "InvokerUID".
   	public native String getInvokerUID();
   	// InvokerUID sets the value of property "InvokerUID" to v.
   	public native void setInvokerUID(String v);
   		
   	// Message returns the value of property "Message".
   	public native String getMessage();
   	// Message sets the value of property "Message" to v.
   	public native void setMessage(String v);
   		
   	// TargetMode returns the value of property "TargetMode".
   	public native long getTargetMode();
   	// TargetMode sets the value of property "TargetMode" to v.
   	public native void setTargetMode(long v);
   		
   	// TargetID returns the value of property "TargetID".
   	public native String getTargetID();
   	// TargetID sets the value of property "TargetID" to v.
   	public native void setTargetID(String v);
   		
	/**
	 * Value equality over all five properties. Strings are compared null-safely, and TargetMode is
	 * compared as a primitive. Refnums are not compared, so separate handles with equal data are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TextMsg)) {
        		return false;
    		}
    		
    		TextMsg that = (TextMsg) o;
    		String thisInvokerName = this.getInvokerName();
		String thatInvokerName = that.getInvokerName();
		if (thisInvokerName == null) {
			if (thatInvokerName != null) {
				return false;
			}
		} else if (!thisInvokerName.equals(thatInvokerName)) {
			return false;
		}
		String thisInvokerUID = this.getInvokerUID();
		String thatInvokerUID = that.getInvokerUID();
		if (thisInvokerUID == null) {
			if (thatInvokerUID != null) {
				return false;
			}
		} else if (!thisInvokerUID.equals(thatInvokerUID)) {
			return false;
		}
		String thisMessage = this.getMessage();
		String thatMessage = that.getMessage();
		if (thisMessage == null) {
			if (thatMessage != null) {
				return false;
			}
		} else if (!thisMessage.equals(thatMessage)) {
			return false;
		}
		if (this.getTargetMode() != that.getTargetMode()) {
			return false;
		}
		String thisTargetID = this.getTargetID();
		String thatTargetID = that.getTargetID();
		if (thisTargetID == null) {
			if (thatTargetID != null) {
				return false;
			}
		} else if (!thisTargetID.equals(thatTargetID)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// TargetMode is boxed to Long. The hash covers the same five fields as equals, so equal
		// messages always hash alike.
		return java.util.Arrays.hashCode(new Object[] {this.getInvokerName(), this.getInvokerUID(), this.getMessage(), this.getTargetMode(), this.getTargetID()});
	}
	
	@Override
	public String toString() {
        	StringBuilder b = new StringBuilder();
        	b.append("TextMsg").append("{");
        	b.append("InvokerName:").append(this.getInvokerName()).append(",");
        	b.append("InvokerUID:").append(this.getInvokerUID()).append(",");
        	b.append("Message:").append(this.getMessage()).append(",");
        	b.append("TargetMode:").append(this.getTargetMode()).append(",");
        	b.append("TargetID:").append(this.getTargetID()).append(",");
        	// A comma follows every field, the last included, e.g.
        	// "TextMsg{InvokerName:a,InvokerUID:u,Message:m,TargetMode:2,TargetID:7,}". Null
        	// strings print as "null".
        	return b.append("}").toString();
    	}
    		
}
