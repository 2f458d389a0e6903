/*
 * Starts one voice server process when the class loads and runs each test against it. Each test
 * uses Rec clients, which record every callback through a dynamic proxy. Events arrive
 * asynchronously, so checks poll with await or eventually: up to 250 tries, 20 ms apart, about
 * five seconds. The tests never clean up, so channels, bans, complaints and files made by one test
 * stay on the shared server for later ones.
 */
package teamspeak;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class TeamspeakTest {
	static final Map<String, String> SERVER = start("");
	static final String ADDR = SERVER.get("voice");

	static Map<String, String> start(String flags) {
		Map<String, String> printed = new HashMap<>();
		try {
			// Port 0 lets the system choose a free port. With empty flags the trailing space would
			// give a trailing empty token, which split drops.
			Process p = new ProcessBuilder(("target/voiceserver -addr 127.0.0.1:0 " + flags).split(" ")).start();
			// Kills the server when the JVM exits, including the extra strict server started by
			// identityAndJoining.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			Scanner s = new Scanner(p.getInputStream());
			while (!printed.containsKey("voice")) printed.put(s.next(), s.next());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return printed;
	}

	/**
	 * The long multiply avoids int overflow, since 3000 ms is 3,000,000,000 ns, which is above
	 * Integer.MAX_VALUE.
	 */
	static void sleep(int ms) { LockSupport.parkNanos(ms * 1000000L); }

	static void eventually(BooleanSupplier s) {
		// The condition is checked before each sleep, and the assertion fails on the check where i
		// reaches 250.
		for (int i = 0; !s.getAsBoolean(); i++, sleep(20)) assertTrue(i < 250);
	}

	/**
	 * Plain substring containment in any order, not JSON parsing.
	 */
	static boolean has(String json, String... parts) { return Arrays.stream(parts).allMatch(json::contains); }

	/**
	 * Keeps only the digits, so a reply holding one number yields that id, for example 12. Several
	 * numbers would be concatenated.
	 */
	static String cid(String json) { return json.replaceAll("\\D", ""); }

	/** A client, joined unless nick is null, recording its events. */
	static class Rec {
		final TSClient c = new TSClient();
		/**
		 * Vectors because callbacks append from other threads. For each event, got receives two
		 * entries: the first argument (or "" when there is none), then the method name with all
		 * arguments.
		 */
		final List<Object> got = new Vector<>(), mixed = new Vector<>();
		final EventCallback cb = (EventCallback) Proxy.newProxyInstance(Rec.class.getClassLoader(), new Class<?>[] {EventCallback.class}, (p, m, a) -> {
			// Mixed PCM frames go to their own list so heard can decode them without scanning text
			// entries.
			if (m.getName().equals("onMixedVoicePCM")) mixed.add(a[0]);
			else got.addAll(List.of(a == null ? "" : a[0], m.getName() + " " + Arrays.deepToString(a)));
			return null;
		});

		Rec(String nick) {
			if (nick == null) return;
			// An empty string from connect means success, as the failing cases in other tests
			// return error text.
			assertEquals("", c.connect(ADDR, nick, "", "", "", cb));
			await("onConnected");
		}

		long id() { return c.getClientID(); }

		/**
		 * Matches a String by substring of each entry's toString and anything else by equals. It
		 * iterates over a toArray snapshot so appends from callbacks cannot break the loop.
		 */
		Object await(Object o) {
			for (int i = 0; i < 250; i++, sleep(20))
				for (Object x : got.toArray()) if (o instanceof String ? x.toString().contains((String) o) : x.equals(o)) return x;
			throw new AssertionError(o);
		}

		/**
		 * The first argument is stored before the event summary, so this returns the Client object
		 * itself rather than the summary string. It still works after the client disconnects.
		 */
		Client self() { return (Client) await("IsSelf:true"); }
	}

	@Test
	public void records() {
		// Checks value equality, hash consistency and the field order of toString, including the
		// trailing comma.
		TextMsg a = new TextMsg(), b = new TextMsg();
		a.setTargetMode(2);
		b.setTargetMode(2);
		assertTrue(a.equals(b) && a.hashCode() == b.hashCode());
		assertEquals("TextMsg{InvokerName:,InvokerUID:,Message:,TargetMode:2,TargetID:,}", a.toString());
		b.setMessage("x");
		assertNotEquals(a, b);
	}

	@Test
	public void identityAndJoining() {
		String id = Teamspeak.generateIdentity(8), strict = start("-password pw -level 40").get("voice");
		assertTrue(id.matches("\\d+V[\\w+/=]+"));
		Rec r = new Rec(null), s = new Rec(null);
		TSClient c = Teamspeak.newClient();
		// r stays unconnected but records c's events through its callback.
		c.connectWithIdentity(ADDR, "i", "", "", "", id, r.cb);
		assertTrue(c.isConnected() && c.getClientID() == r.self().getID() && c.getChannelID().equals("1"));
		c.disconnect();
		c.connectWithIdentity(ADDR, "i", "", "", "", id, s.cb);
		// Reconnecting with the same identity keeps the same UID.
		assertEquals(r.self().getUID(), s.self().getUID());
		assertEquals("invalid server password", c.connect(strict, "x", "", "", "", null));
		// With the right password the strict server rejects the connect for security level
		// instead.
		assertTrue(c.connect(strict, "x", "pw", "", "", null).contains("security level"));
	}

	@Test
	public void leaving() {
		Rec a = new Rec("leaver"), b = new Rec("stayer");
		a.c.disconnect();
		assertFalse(a.c.isConnected());
		a.await("onDisconnected");
		// self() reads a's recorded events, so a's ID is still known after it disconnected.
		b.await("onClientLeave [" + a.self().getID() + ", 0]");
	}

	@Test
	public void seeingTheServer() {
		Rec a = new Rec("seer");
		assertTrue(a.c.getInitialSyncJSON().matches("\\{\"channels\":.*Default Channel.*\"clients\":.*seer.*\"server\":\\{.*Voice Server.*"));
		assertTrue(has(a.c.getServerInfoJSON() + a.c.getChannelsJSON(), "clientsonline", "Default Channel"));
		// The new client is created inside the call, and a must see its ID and nickname in an
		// event.
		a.await("ID:" + new Rec("later").id() + ",Nickname:later,");
		eventually(() -> a.c.getClientsJSON().contains("later"));
	}

	@Test
	public void text() {
		Rec a = new Rec("ann"), b = new Rec("bob"), c = new Rec("cy");
		TextMsg m = new TextMsg();
		m.setInvokerName("ann");
		m.setInvokerUID(a.self().getUID());
		// Spaces, pipe, slash, backslash and tab must reach b unchanged, because b.await(m)
		// compares the whole received TextMsg by equals.
		m.setMessage("a b|c/d\\e\tf");
		m.setTargetMode(1);
		m.setTargetID("" + b.id());
		a.c.sendTextMessage(1, m.getTargetID(), m.getMessage());
		a.c.sendChannelMessage("", "all");
		a.c.sendTextMessage(3, "", "server");
		b.await(m);
		c.await("Message:all,");
		c.await("Message:server,");
		// Target mode 1 goes only to b, so c never receives m.
		assertFalse(c.got.contains(m));
	}

	@Test
	public void poke() {
		Rec a = new Rec("poker"), b = new Rec("pokee");
		a.c.poke("" + b.id(), "hey");
		b.await("PokeEvent{InvokerID:" + a.id() + ",InvokerName:poker,InvokerUID:" + a.self().getUID() + ",Message:hey,}");
	}

	@Test
	public void updateSelf() {
		Rec a = new Rec("old"), b = new Rec("watcher");
		a.c.updateSelfJSON("{\"client_nickname\":\"new name\"}");
		eventually(() -> b.c.getClientsJSON().contains("new name"));
	}

	@Test
	public void channelAdmin() {
		TSClient c = new Rec("admin").c, v = new Rec("viewer").c;
		String top = cid(c.createChannelJSON("Lobby A", "{}")), last = cid(c.createChannelJSON("End", "{}"));
		String sub = cid(c.createChannelJSON("Lobby B", "{\"cpid\":" + top + ",\"channel_description\":\"quiet\",\"channel_password\":\"pw\"}"));
		c.editChannelJSON(last, "{\"channel_name\":\"Last\"}");
		// "obby" matches both lobbies, and splitting text that holds two "Lobby" occurrences gives
		// three pieces.
		assertEquals(3, c.findChannelsJSON("obby").split("Lobby").length);
		assertTrue(has(c.getChannelDetailInfoJSON(sub) + c.getChannelsDetailedJSON(), "quiet", "\"channel_order\":\"" + top));
		assertTrue(c.listChannelsSortedJSON().matches(".*Default.*Lobby A.*Lobby B.*Last.*"));
		// The later check on v shows Lobby A now has Last as its parent, with Lobby B still under
		// Lobby A.
		c.moveChannel(top, last, "0");
		assertTrue(c.listChannelsSortedJSON().matches(".*Default.*Last.*Lobby A.*Lobby B.*"));
		eventually(() -> has(v.getChannelsJSON(), "Last", "Lobby A\",\"ParentID\":\"" + last, "Lobby B\",\"ParentID\":\"" + top + "\",\"Description\":\"quiet"));
	}

	@Test
	public void deleting() {
		Rec a = new Rec("deleter"), b = new Rec("sitter");
		String ch = cid(a.c.createChannelJSON("Doomed", "{}"));
		b.c.moveToChannel(ch, "");
		// A non-forced delete of an occupied channel fails. The forced delete then sends the
		// sitter back to channel 1.
		assertEquals("channel not empty", a.c.deleteChannel(ch, false));
		a.c.deleteChannel(ch, true);
		eventually(() -> b.c.getChannelID().equals("1") && !b.c.getChannelsJSON().contains("Doomed"));
	}

	@Test
	public void moving() {
		Rec a = new Rec("mover"), b = new Rec("moved"), c = new Rec("stays");
		String ch = cid(a.c.createChannelJSON("Private", "{\"channel_password\":\"pw\"}"));
		// An empty password is refused for a protected channel.
		assertEquals("invalid channel password", a.c.moveToChannel(ch, ""));
		a.c.moveToChannel(ch, "pw");
		a.c.moveClient(b.id(), ch, "pw");
		c.await("onClientMoved [" + a.id() + ", " + ch);
		a.await("onClientMoved [" + b.id() + ", " + ch);
		eventually(() -> b.c.getChannelID().equals(ch));
		a.c.sendChannelMessage("", "in");
		a.c.sendTextMessage(3, "", "after");
		b.await("Message:in,");
		c.await("Message:after,");
		// The channel message stays inside the new channel, while the mode 3 message still reached
		// c in channel 1.
		assertFalse(c.got.toString().contains("Message:in,"));
	}

	@Test
	public void kick() {
		Rec a = new Rec("kicker"), b = new Rec("kicked");
		long id = b.id();
		b.c.moveToChannel(cid(a.c.createChannelJSON("Corner", "{}")), "");
		// Kind 4 leaves the client connected and moved to channel 1. Kind 5 removes it from the
		// server.
		a.c.kickClient(id, 4, "out");
		b.await("onKicked [out]");
		a.await("onClientMoved [" + id + ", 1]");
		a.c.kickClient(id, 5, "off");
		b.await("onKicked [off]");
		a.await("onClientLeave [" + id + ", 0]");
	}

	static String dbid(TSClient c, long clid) {
		// The greedy prefix takes the last client_database_id. If there is no match, replaceAll
		// returns the whole JSON unchanged.
		return c.getClientDetailInfoJSON(clid).replaceAll(".*\"client_database_id\":\"(\\d+).*", "$1");
	}

	@Test
	public void bans() {
		Rec r = new Rec(null);
		TSClient admin = new Rec("banner").c, c = r.c;
		String id = Teamspeak.generateIdentity(8);
		// Connecting once makes the identity's UID known so it can be banned, and r keeps its
		// Client record after the disconnect.
		c.connectWithIdentity(ADDR, "me", "", "", "", id, r.cb);
		c.disconnect();
		admin.addBan("", "Badname", "", 0, "by name");
		admin.addBan("", "", r.self().getUID(), 60, "by uid");
		String bans = admin.listBansJSON();
		assertTrue(has(bans, "Badname", r.self().getUID()));
		assertEquals("banned: by name", c.connect(ADDR, "Badname", "", "", "", null));
		assertEquals("banned: by uid", c.connectWithIdentity(ADDR, "me", "", "", "", id, null));
		// Picks the banid whose object, before its closing brace, mentions "by uid". This relies
		// on banid coming before the reason inside each entry.
		admin.deleteBan(bans.replaceAll(".*\"banid\":\"(\\d+)[^}]*by uid.*", "$1"));
		assertEquals("", c.connectWithIdentity(ADDR, "me", "", "", "", id, r.cb));
		admin.deleteAllBans();
		// deleteAllBans also removed the name ban, so "Badname" can join again.
		assertEquals("", c.connect(ADDR, "Badname", "", "", "", r.cb));
	}

	@Test
	public void complaints() {
		TSClient a = new Rec("accuser").c;
		String tid = dbid(a, new Rec("target").id());
		a.addComplaint(tid, "rude");
		new Rec("witness").c.addComplaint(tid, "loud");
		// Requires rude before loud twice: once for the target's listing and once for the listing
		// of all complaints.
		assertTrue((a.listComplaintsJSON(tid) + a.listComplaintsJSON("")).matches("(.*rude.*loud.*){2}"));
		// Removes only the accuser's complaint. The next pattern then requires the target's
		// listing to contain no letter r at all.
		a.deleteComplaint(tid, dbid(a, a.getClientID()));
		assertTrue(a.listComplaintsJSON(tid).matches("[^r]*loud[^r]*"));
	}

	@Test
	public void privilegeKeys() {
		TSClient c = new Rec("promoted").c;
		String key = SERVER.get("token");
		assertTrue(c.listTokensJSON().contains(key));
		c.useToken(key);
		// The token is single use: using it changes the server groups, drops it from the list and
		// makes reuse fail.
		assertTrue(c.getClientDetailInfoJSON(c.getClientID()).contains("\"client_servergroups\":\"6\""));
		assertFalse(c.listTokensJSON().contains(key));
		assertEquals("invalid token", c.useToken(key));
	}

	@Test
	public void lookups() {
		Rec b = new Rec("Findme");
		TSClient a = new Rec("finder").c;
		String db = dbid(a, b.id());
		assertTrue(has(a.findClientByNameJSON("dme") + a.findClientByDBIDJSON(db), "\"clid\":\"" + b.id(), "\"client_nickname\":\"Findme"));
		b.c.disconnect();
		eventually(() -> !a.getClientsJSON().contains("Findme"));
		// The database listing still holds the client after it left.
		assertTrue(a.listDBClientsJSON(0, 1000).contains("\"cldbid\":\"" + db));
	}

	static void upload(String init, String data) throws Exception {
		// Takes the port and ftkey from the init reply, then sends the key immediately followed by
		// the raw data on a new TCP connection, closed by try-with-resources.
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(init.replaceAll(".*\"port\":\"(\\d+).*", "$1")))) {
			s.getOutputStream().write((init.replaceAll(".*\"ftkey\":\"(\\w+).*", "$1") + data).getBytes());
		}
	}

	@Test
	public void files() throws Exception {
		TSClient c = new Rec("filer").c;
		upload(c.fileTransferInitUploadJSON("1", "/a", 5, false), "hello");
		eventually(() -> c.listFilesJSON("1", "/").equals("[{\"name\":\"/a\",\"size\":\"5\"}]"));
		// Uploading to an existing path is refused unless the overwrite flag is true.
		assertTrue(c.fileTransferInitUploadJSON("1", "/a", 3, false).contains("exists"));
		upload(c.fileTransferInitUploadJSON("1", "/a", 3, true), "bye");
		eventually(() -> c.fileTransferInitDownloadJSON("1", "/a").contains("\"size\":\"3\""));
		// Here size is a JSON number, while the listings quote it as a string.
		assertEquals("{\"data\":\"Ynll\",\"name\":\"/a\",\"size\":3}", c.downloadFileBytesJSON("1", "/a"));
		assertTrue(c.downloadFileBytesJSON("1", "/b").contains("not found"));
		c.deleteFile("1", "/a");
		assertEquals("[]", c.listFilesJSON("1", "/"));
	}

	@Test
	public void sendingVoice() {
		Rec a = new Rec("talker"), b = new Rec("hearer"), c = new Rec("away");
		c.c.moveToChannel(cid(a.c.createChannelJSON("Elsewhere", "{}")), "");
		// b, in the same channel, must see speaking start, the exact bytes with rate 16000, then
		// speaking stop. c in another channel gets no voice data.
		a.c.sendVoice(new byte[] {1, 2, 3, 4}, 16000);
		b.await("onClientSpeaking [" + a.id() + ", true]");
		b.await("onVoiceData [" + a.id() + ", [1, 2, 3, 4], 16000, 1, false]");
		b.await("onClientSpeaking [" + a.id() + ", false]");
		assertFalse(c.got.toString().contains("onVoiceData"));
	}

	static void say(Rec r, int v, int ms) {
		// At 16000 samples a second with two bytes each, one millisecond is 32 bytes, so 100 ms is
		// 3200 bytes.
		byte[] b = new byte[ms * 32];
		// Little-endian 16-bit samples, all equal to v. For 1000 that is 0xE8 then 0x03.
		for (int i = 0; i < b.length; i++) b[i] = (byte) (i % 2 == 0 ? v : v >> 8);
		r.c.sendVoice(b, 16000);
	}

	static Set<Integer> heard(Rec r) {
		Set<Integer> s = new HashSet<>();
		for (Object f : r.mixed.toArray()) {
			// Every mixed frame must be exactly 3840 bytes.
			assertEquals(3840, ((byte[]) f).length);
			// Decodes the first sample, low byte unsigned and high byte signed. For example 0xB8
			// and 0x0B give 184 | 11 << 8 = 3000.
			s.add(((byte[]) f)[0] & 0xff | ((byte[]) f)[1] << 8);
		}
		return s;
	}

	/**
	 * Waits for frames already in flight, discards them, then leaves 300 ms in which only frames
	 * made after the change can arrive.
	 */
	static void drain(Rec r) {
		sleep(100);
		r.mixed.clear();
		sleep(300);
	}

	@Test
	public void mixingAndDropping() {
		Rec r = new Rec("listener"), one = new Rec("one"), two = new Rec("two");
		r.c.startReceiveAudio();
		say(one, 1000, 100);
		say(two, 2000, 100);
		// 1000 plus 2000 showing up as 3000 proves the streams are summed.
		eventually(() -> heard(r).contains(3000));
		r.c.setRemoteClientMuted(one.id(), true);
		drain(r);
		say(one, 1000, 100);
		say(two, 2000, 100);
		sleep(300);
		assertEquals(Set.of(2000), heard(r));
		// Each pass starts two seconds of speech and waits for frames. It then stops them one of
		// three ways while the speech continues: removing that client, clearing all clients, or
		// stopping reception. A later pass hears two again after the earlier removal.
		for (int i = 0; i < 3; i++) {
			r.mixed.clear();
			say(two, 2000, 2000);
			eventually(() -> !r.mixed.isEmpty());
			if (i == 0) r.c.removeRemoteAudioClient(two.id());
			if (i == 1) r.c.clearRemoteAudioClients();
			if (i == 2) r.c.stopReceiveAudio();
			drain(r);
			assertTrue(r.mixed.isEmpty());
		}
	}
}
