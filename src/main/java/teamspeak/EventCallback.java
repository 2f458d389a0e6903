/*
 * Listener interface for client session events: channel moves, joins and leaves, mixed and
 * per-speaker voice audio, text messages, pokes, kicks, speaking state, connection and
 * disconnection.
 */
package teamspeak;

public interface EventCallback {
	void onClientMoved(long clientID, String newChannelID);
	void onClientEnter(Client client);
	void onClientLeave(long clientID, String newChannelID);
	void onMixedVoicePCM(byte[] raw48kStereo);
	void onVoiceData(long speakerClientID, byte[] pcm16, long sampleRate, long channels, boolean whisper);
	void onTextMessage(TextMsg msg);
	void onPoked(PokeEvent msg);
	void onKicked(String msg);
	void onClientSpeaking(long clientID, boolean speaking);
	void onConnected();
	void onDisconnected(String msg);
}
