package teamspeak;

/**
 * Java handle to a Go-side connection object. Obtain one from the constructor or from
 * Teamspeak.newClient. Every method is a native call keyed by refnum.
 */
public final class TSClient implements go.Seq.Proxy {
	static { Teamspeak.touch(); }
	
	private final int refnum;
	
	/**
	 * Adds a Go-side reference before the refnum crosses over, so the connection object is not
	 * released during the hand-off.
	 */
	@Override public final int incRefnum() {
        	go.Seq.incGoRef(refnum, this);
        	return refnum;
    	}
	
	TSClient(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	public TSClient() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
	/**
	 * The callback is the last argument and receives events for this connection.
	 * connectWithIdentity takes one more string before it.
	 */
	public native String connect(String argc, String in, String in1, String in2, String in3, EventCallback in4);
	public native String connectWithIdentity(String argc, String in, String in1, String in2, String in3, String in4, EventCallback in5);
	public native void disconnect();
	public native boolean isConnected();
	public native String sendVoice(byte[] pcm, long sampleRate);
	public native void startReceiveAudio();
	public native void stopReceiveAudio();
	public native void setRemoteClientMuted(long clientID, boolean muted);
	public native void clearRemoteAudioClients();
	public native void removeRemoteAudioClient(long clientID);
	public native String sendTextMessage(long in, String in1, String in2);
	public native String sendChannelMessage(String in, String in1);
	public native String moveClient(long in, String in1, String in2);
	public native String moveToChannel(String in, String in1);
	public native String poke(String in, String in1);
	public native String kickClient(long in, long in1, String in2);
	public native String addBan(String in, String in1, String in2, long in3, String in4);
	public native String listBansJSON();
	public native String deleteBan(String in);
	public native String deleteAllBans();
	public native String getServerInfoJSON();
	public native String getInitialSyncJSON();
	public native String getClientsJSON();
	public native String getChannelsJSON();
	public native long getClientID();
	public native String getChannelID();
	public native String getClientDetailInfoJSON(long in);
	public native String getChannelDetailInfoJSON(String in);
	public native String updateSelfJSON(String in);
	public native String findClientByNameJSON(String in);
	public native String findClientByDBIDJSON(String in);
	public native String listDBClientsJSON(long in, long in1);
	public native String addComplaint(String in, String in1);
	public native String listComplaintsJSON(String in);
	public native String deleteComplaint(String in, String in1);
	public native String getChannelsDetailedJSON();
	public native String listChannelsSortedJSON();
	public native String createChannelJSON(String in, String in1);
	public native String editChannelJSON(String in, String in1);
	public native String deleteChannel(String in, boolean in1);
	public native String findChannelsJSON(String in);
	public native String moveChannel(String in, String in1, String in2);
	public native String listFilesJSON(String in, String in1);
	public native String fileTransferInitUploadJSON(String in, String in1, long in2, boolean in3);
	public native String fileTransferInitDownloadJSON(String in, String in1);
	public native String deleteFile(String in, String in1);
	public native String downloadFileBytesJSON(String in, String in1);
	public native String useToken(String in);
	public native String listTokensJSON();
   		
	/**
	 * No properties are compared, so any two TSClient objects are equal whichever connection they
	 * wrap. A HashSet or HashMap keeps at most one of them.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TSClient)) {
        		return false;
    		}
    		
    		TSClient that = (TSClient) o;
		return true;
	}
	
	@Override
	public int hashCode() {
		// The hash of an empty array is the constant 1. This matches equals treating every
		// instance as equal.
		return java.util.Arrays.hashCode(new Object[] {});
	}
	
	@Override
	public String toString() {
        	// The result is always "TSClient{}". It identifies no connection.
        	StringBuilder b = new StringBuilder();
        	b.append("TSClient").append("{");
        	return b.append("}").toString();
    	}
    		
}
