package teamspeak;

import static org.junit.Assert.*;
import static teamspeak.Harness.*;

import org.junit.Test;

public class ConnectionTest {
	@Test
	public void identityAndJoining() {
		String id = Teamspeak.generateIdentity(8), uid = null;
		assertTrue(id.matches("\\d+V[A-Za-z0-9+/=]+") && !id.equals(Teamspeak.generateIdentity(8)));
		TSClient c = Teamspeak.newClient();
		for (int i = 0; i < 2; i++) {
			Rec r = new Rec();
			assertEquals("", c.connectWithIdentity(ADDR, "ida", "", "", "", id, r));
			r.await("connected");
			assertTrue(c.isConnected() && c.getClientID() == r.self().getID() && c.getChannelID().equals("1"));
			assertEquals(uid == null ? uid = r.self().getUID() : uid, r.self().getUID());
			c.disconnect();
		}
		String strict = start("-password pw -level 40").get("voice");
		assertEquals("invalid server password", c.connect(strict, "x", "wrong", "", "", null));
		assertTrue(c.connect(strict, "x", "pw", "", "", null).contains("security level"));
		assertFalse(c.isConnected());
	}

	@Test
	public void leaving() {
		Rec a = new Rec(), b = new Rec();
		TSClient ca = join("leaver", a);
		join("stayer", b);
		ca.disconnect();
		assertFalse(ca.isConnected());
		a.await("disconnected");
		b.await("leave " + a.self().getID());
	}

	@Test
	public void seeingTheServer() {
		Rec a = new Rec();
		TSClient ca = join("seer", a);
		assertTrue(ca.getInitialSyncJSON().matches("\\{\"server\":\\{.*\"Voice Server\".*\\},\"channels\":\\[.*\"Default Channel\".*\\],\"clients\":\\[.*\"seer\".*\\]\\}"));
		assertTrue(ca.getServerInfoJSON().contains("\"virtualserver_clientsonline\":\""));
		assertTrue(ca.getChannelsJSON().contains("{\"ID\":\"1\",\"Name\":\"Default Channel\""));
		TSClient cb = join("later", new Rec());
		assertEquals(cb.getClientID(), ((Client) a.await(o -> o.toString().contains("Nickname:later,"))).getID());
		eventually(() -> ca.getClientsJSON().contains("\"later\""));
	}

	@Test
	public void text() {
		Rec a = new Rec(), b = new Rec(), c = new Rec();
		TSClient ca = join("ann", a), cb = join("bob", b);
		join("cy", c);
		String to = "" + cb.getClientID(), odd = "a b|c/d\\e\tf";
		assertEquals("", ca.sendTextMessage(1, to, odd));
		TextMsg want = new TextMsg();
		want.setInvokerName("ann");
		want.setInvokerUID(a.self().getUID());
		want.setMessage(odd);
		want.setTargetMode(1);
		want.setTargetID(to);
		b.await(want);
		assertEquals("", ca.sendChannelMessage("", "channel"));
		assertEquals("", ca.sendTextMessage(3, "", "server"));
		for (Rec r : new Rec[] {b, c}) r.await("text channel");
		c.await("text server");
		assertFalse(c.got.contains("text " + odd) || a.got.toString().contains("text "));
	}

	@Test
	public void poke() {
		Rec a = new Rec(), b = new Rec();
		TSClient ca = join("poker", a), cb = join("pokee", b);
		assertEquals("", ca.poke("" + cb.getClientID(), "hey"));
		b.await("PokeEvent{InvokerID:" + ca.getClientID() + ",InvokerName:poker,InvokerUID:" + a.self().getUID() + ",Message:hey,}");
	}

	@Test
	public void updateSelf() {
		TSClient ca = join("old name", new Rec()), cb = join("watcher", new Rec());
		assertEquals("{}", ca.updateSelfJSON("{\"client_nickname\":\"new name\"}"));
		eventually(() -> cb.getClientsJSON().contains("\"new name\""));
	}
}
