package teamspeak;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.*;
import java.util.function.*;

/** Starts target/voiceserver and records what a connection's callback gets. */
class Harness {
	static final Map<String, String> SERVER = start("");
	static final String ADDR = SERVER.get("voice");

	/** Starts a server on a free loopback port; returns what it printed, by first word. */
	static Map<String, String> start(String flags) {
		Map<String, String> printed = new HashMap<>();
		try {
			Process p = new ProcessBuilder(("target/voiceserver -addr 127.0.0.1:0 " + flags).split(" ")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			Scanner s = new Scanner(p.getInputStream());
			while (!printed.containsKey("voice")) printed.put(s.next(), s.next());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return printed;
	}

	static void eventually(BooleanSupplier s) {
		for (int i = 0; !s.getAsBoolean(); i++) {
			assertTrue("timed out", i < 250);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	static TSClient join(String nick, Rec r) {
		TSClient c = new TSClient();
		assertEquals("", c.connect(ADDR, nick, "", "", "", r));
		r.await("connected");
		return c;
	}

	static class Rec implements EventCallback {
		final List<Object> got = Collections.synchronizedList(new ArrayList<>());
		final List<byte[]> mixed = Collections.synchronizedList(new ArrayList<>());

		Object await(Predicate<Object> p) {
			Object[] hit = new Object[1];
			eventually(() -> (hit[0] = new ArrayList<>(got).stream().filter(p).findFirst().orElse(null)) != null);
			return hit[0];
		}

		Object await(Object o) { return await(x -> x.equals(o) || x.toString().equals(o)); }

		Client self() { return (Client) await(o -> o instanceof Client && ((Client) o).getIsSelf()); }

		public void onClientMoved(long id, String cid) { got.add("moved " + id + " " + cid); }
		public void onClientEnter(Client c) { got.add(c); }
		public void onClientLeave(long id, String cid) { got.add("leave " + id); }
		public void onMixedVoicePCM(byte[] pcm) { mixed.add(pcm); }
		public void onVoiceData(long id, byte[] pcm, long rate, long ch, boolean w) { got.add("voice " + id + " " + rate + " " + ch + Arrays.toString(pcm)); }
		public void onTextMessage(TextMsg m) { got.addAll(List.of(m, "text " + m.getMessage())); }
		public void onPoked(PokeEvent p) { got.add(p); }
		public void onKicked(String m) { got.add("kicked " + m); }
		public void onClientSpeaking(long id, boolean s) { got.add("speaking " + id + " " + s); }
		public void onConnected() { got.add("connected"); }
		public void onDisconnected(String m) { got.add("disconnected"); }
	}
}
