package teamspeak;

/**
 * Java handle to a poke record held on the Go side. Properties are read and written through native
 * calls keyed by refnum.
 */
public final class PokeEvent implements go.Seq.Proxy {
	static { Teamspeak.touch(); }
	
	private final int refnum;
	
	/**
	 * Adds a Go-side reference before the refnum is passed on, so the record survives the
	 * hand-off.
	 */
	@Override public final int incRefnum() {
        	go.Seq.incGoRef(refnum, this);
        	return refnum;
    	}
	
	/**
	 * Wraps an existing Go record. trackGoRef keeps it reachable while this proxy lives.
	 */
	PokeEvent(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	public PokeEvent() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
   	// InvokerID returns the value of property "InvokerID".
   	public native long getInvokerID();
   	// InvokerID sets the value of property "InvokerID" to v.
   	public native void setInvokerID(long v);
   		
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
   		
	/**
	 * Value equality: InvokerID is compared as a primitive and the three strings null-safely.
	 * Refnums are ignored, so two handles to equal data are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PokeEvent)) {
        		return false;
    		}
    		
    		PokeEvent that = (PokeEvent) o;
    		if (this.getInvokerID() != that.getInvokerID()) {
    			return false;
    		}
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
		return true;
	}
	
	@Override
	public int hashCode() {
		// InvokerID is boxed to Long, and the hash covers the same four fields as equals, keeping
		// equal objects on equal hashes.
		return java.util.Arrays.hashCode(new Object[] {this.getInvokerID(), this.getInvokerName(), this.getInvokerUID(), this.getMessage()});
	}
	
	@Override
	public String toString() {
        	StringBuilder b = new StringBuilder();
        	b.append("PokeEvent").append("{");
        	b.append("InvokerID:").append(this.getInvokerID()).append(",");
        	b.append("InvokerName:").append(this.getInvokerName()).append(",");
        	b.append("InvokerUID:").append(this.getInvokerUID()).append(",");
        	b.append("Message:").append(this.getMessage()).append(",");
        	// Every field ends with a comma, the last included, e.g.
        	// "PokeEvent{InvokerID:3,InvokerName:a,InvokerUID:u,Message:m,}".
        	return b.append("}").toString();
    	}
    		
}
