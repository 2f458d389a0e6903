/*
 * Holds a go.Seq refnum for a native client object and forwards every operation to it through
 * native methods, so the Java side keeps no session state. connect and connectWithIdentity take an
 * EventCallback through which incoming events are delivered. Equality, hashing and toString read
 * nothing from the native object.
 */
package teamspeak;

public final class TSClient implements go.Seq.Proxy {
	static { Teamspeak.touch(); }
	
	/**
	 * Handle identifying the native object; it is fixed at construction and is the only state this
	 * class holds.
	 */
	private final int refnum;
	
	/**
	 * Registers another reference to this handle with go.Seq before returning it, for passing the
	 * object across the bridge.
	 */
	@Override public final int incRefnum() {
        	go.Seq.incGoRef(refnum, this);
        	return refnum;
    	}
	
	/**
	 * Wraps an existing native object by its refnum rather than creating one, and registers this
	 * proxy with go.Seq.
	 */
	TSClient(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	/**
	 * Creates a fresh native object through __New and tracks the new refnum with go.Seq.
	 */
	public TSClient() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
	/**
	 * connectWithIdentity below takes the same arguments plus an identity string, and also
	 * receives events through cb.
	 */
	public native String connect(String address, String nickname, String serverPassword, String defaultChannel, String channelPassword, EventCallback cb);
	public native String connectWithIdentity(String address, String nickname, String serverPassword, String defaultChannel, String channelPassword, String identity, EventCallback cb);
	public native void disconnect();
	public native boolean isConnected();
	public native String sendVoice(byte[] pcm, long sampleRate);
	public native void startReceiveAudio();
	public native void stopReceiveAudio();
	public native void setRemoteClientMuted(long clientID, boolean muted);
	public native void clearRemoteAudioClients();
	public native void removeRemoteAudioClient(long clientID);
	public native String sendTextMessage(long targetMode, String target, String message);
	public native String sendChannelMessage(String channelID, String message);
	public native String moveClient(long clientID, String channelID, String channelPassword);
	public native String moveToChannel(String channelID, String channelPassword);
	public native String poke(String clientID, String message);
	public native String kickClient(long clientID, long reasonID, String reason);
	public native String addBan(String ip, String name, String uid, long seconds, String reason);
	public native String listBansJSON();
	public native String deleteBan(String banID);
	public native String deleteAllBans();
	public native String getServerInfoJSON();
	public native String getInitialSyncJSON();
	public native String getClientsJSON();
	public native String getChannelsJSON();
	public native long getClientID();
	public native String getChannelID();
	public native String getClientDetailInfoJSON(long clientID);
	public native String getChannelDetailInfoJSON(String channelID);
	public native String updateSelfJSON(String json);
	public native String findClientByNameJSON(String pattern);
	public native String findClientByDBIDJSON(String dbID);
	public native String listDBClientsJSON(long start, long count);
	public native String addComplaint(String targetDBID, String message);
	public native String listComplaintsJSON(String targetDBID);
	public native String deleteComplaint(String targetDBID, String fromDBID);
	public native String getChannelsDetailedJSON();
	public native String listChannelsSortedJSON();
	public native String createChannelJSON(String name, String json);
	public native String editChannelJSON(String channelID, String json);
	public native String deleteChannel(String channelID, boolean force);
	public native String findChannelsJSON(String pattern);
	public native String moveChannel(String channelID, String parentID, String order);
	public native String listFilesJSON(String channelID, String path);
	public native String fileTransferInitUploadJSON(String channelID, String path, long size, boolean overwrite);
	public native String fileTransferInitDownloadJSON(String channelID, String path);
	public native String deleteFile(String channelID, String path);
	public native String downloadFileBytesJSON(String channelID, String path);
	public native String useToken(String token);
	public native String listTokensJSON();
   		
	@Override
	public boolean equals(Object o) {
		// Any non-null TSClient compares equal to any other TSClient, since no property is
		// compared.
		if (o == null || !(o instanceof TSClient)) {
        		return false;
    		}
    		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashing an empty array yields 1 for every instance, consistent with equals treating all
		// TSClient instances as equal.
		return java.util.Arrays.hashCode(new Object[] {});
	}
	
	@Override
	public String toString() {
        	// Always yields the text TSClient{}, as the class exposes no properties.
        	StringBuilder b = new StringBuilder();
        	b.append("TSClient").append("{");
        	return b.append("}").toString();
    	}
    		
}
