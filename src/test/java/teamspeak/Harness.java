package teamspeak;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.function.*;

/** Starts target/voiceserver and records what a connection's callback gets. */
class Harness {
	static final Map<String, String> SERVER = start();
	static final String ADDR = SERVER.get("voice");

	/** Starts a server on a free loopback port and returns what it printed, by first word. */
	static Map<String, String> start(String... args) {
		try {
			List<String> cmd = new ArrayList<>(List.of("target/voiceserver", "-addr", "127.0.0.1:0"));
			cmd.addAll(List.of(args));
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			Map<String, String> printed = new HashMap<>();
			while (!printed.containsKey("voice")) {
				String[] l = r.readLine().split(" ", 2);
				printed.put(l[0], l[1]);
			}
			return printed;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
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
			eventually(() -> {
				synchronized (got) {
					return (hit[0] = got.stream().filter(p).findFirst().orElse(null)) != null;
				}
			});
			return hit[0];
		}

		Object await(Object o) { return await(o::equals); }

		Client self() { return (Client) await(o -> o instanceof Client && ((Client) o).getIsSelf()); }

		public void onClientMoved(long id, String cid) { got.add("moved " + id + " " + cid); }
		public void onClientEnter(Client c) { got.add(c); }
		public void onClientLeave(long id, String cid) { got.add("leave " + id); }
		public void onMixedVoicePCM(byte[] pcm) { mixed.add(pcm); }
		public void onVoiceData(long id, byte[] pcm, long rate, long ch, boolean w) { got.add("voice " + id + " " + rate + " " + ch + Arrays.toString(pcm)); }
		public void onTextMessage(TextMsg m) { got.add(m); }
		public void onPoked(PokeEvent p) { got.add(p); }
		public void onKicked(String m) { got.add("kicked " + m); }
		public void onClientSpeaking(long id, boolean s) { got.add("speaking " + id + " " + s); }
		public void onConnected() { got.add("connected"); }
		public void onDisconnected(String m) { got.add("disconnected"); }
	}
}
