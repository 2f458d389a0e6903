/*
 * Its static initializer loads the native library through go.Seq.touch and then runs _init, and
 * other classes call touch so this runs before their native methods. It also exposes identity
 * generation and client creation, and holds a private EventCallback implementation that forwards
 * each event to a native object by refnum.
 */
package teamspeak;

public abstract class Teamspeak {
	private Teamspeak() {} // Prevent subclassing.

	static {
		go.Seq.touch(); // for loading the native library
		// Runs only after go.Seq.touch, because _init is itself native and needs the library
		// loaded.
		_init();
	}
	
	// touch is called from other bound packages to initialize this package
	public static void touch() {}
	
	private static native void _init();
	
	
	public static native String generateIdentity(long securityLevel);
	public static native TSClient newClient();
	private static final class proxyEventCallback implements go.Seq.Proxy, EventCallback {
	private final int refnum;
	
	@Override public final int incRefnum() {
        	go.Seq.incGoRef(refnum, this);
        	return refnum;
    	}
	
	proxyEventCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	
	public native void onClientMoved(long clientID, String newChannelID);
	public native void onClientEnter(Client client);
	public native void onClientLeave(long clientID, String newChannelID);
	public native void onMixedVoicePCM(byte[] raw48kStereo);
	public native void onVoiceData(long speakerClientID, byte[] pcm16, long sampleRate, long channels, boolean whisper);
	public native void onTextMessage(TextMsg msg);
	public native void onPoked(PokeEvent msg);
	public native void onKicked(String msg);
	public native void onClientSpeaking(long clientID, boolean speaking);
	public native void onConnected();
	public native void onDisconnected(String msg);
	}
    
}
