package teamspeak;

import static org.junit.Assert.*;
import static teamspeak.Harness.*;

import org.junit.Test;

public class ChannelTest {
	static String cid(String json) { return json.replaceAll("\\D", ""); }

	static void inOrder(String json, String... names) {
		for (int i = 1; i < names.length; i++) assertTrue(json, json.indexOf(names[i - 1]) < json.indexOf(names[i]));
	}

	@Test
	public void channelAdmin() {
		TSClient ca = join("admin", new Rec()), cb = join("viewer", new Rec());
		String top = cid(ca.createChannelJSON("Lobby A", "{}")), last = cid(ca.createChannelJSON("End", "{}"));
		String sub = cid(ca.createChannelJSON("Lobby B", "{\"cpid\":\"" + top + "\",\"channel_description\":\"quiet\",\"channel_password\":\"pw\"}"));
		assertEquals("{}", ca.editChannelJSON(last, "{\"channel_name\":\"Last\"}"));
		eventually(() -> cb.getChannelsJSON().contains("\"Last\"") && cb.getChannelsJSON().contains("\"Lobby B\",\"ParentID\":\"" + top + "\",\"Description\":\"quiet\""));
		assertEquals(3, ca.findChannelsJSON("obby").split("Lobby").length);
		assertTrue(ca.getChannelDetailInfoJSON(sub).contains("\"channel_description\":\"quiet\""));
		assertTrue(ca.getChannelsDetailedJSON().contains("\"channel_order\":\"" + top + "\""));
		inOrder(ca.listChannelsSortedJSON(), "Default", "Lobby A", "Lobby B", "Last");
		assertEquals("", ca.moveChannel(top, last, "0"));
		inOrder(ca.listChannelsSortedJSON(), "Default", "Last", "Lobby A", "Lobby B");
		eventually(() -> cb.getChannelsJSON().contains("\"Lobby A\",\"ParentID\":\"" + last + "\""));
	}

	@Test
	public void deleting() {
		TSClient ca = join("deleter", new Rec()), cb = join("sitter", new Rec());
		String ch = cid(ca.createChannelJSON("Doomed", "{}"));
		assertEquals("", cb.moveToChannel(ch, ""));
		eventually(() -> ch.equals(cb.getChannelID()));
		assertEquals("channel not empty", ca.deleteChannel(ch, false));
		assertEquals("", ca.deleteChannel(ch, true));
		eventually(() -> "1".equals(cb.getChannelID()) && !cb.getChannelsJSON().contains("Doomed"));
	}

	@Test
	public void moving() {
		Rec a = new Rec(), b = new Rec(), c = new Rec();
		TSClient ca = join("mover", a), cb = join("moved", b);
		join("stays", c);
		String ch = cid(ca.createChannelJSON("Private", "{\"channel_password\":\"secret\"}"));
		assertEquals("invalid channel password", ca.moveToChannel(ch, "wrong"));
		assertEquals("", ca.moveToChannel(ch, "secret"));
		assertEquals("", ca.moveClient(cb.getClientID(), ch, "secret"));
		for (Rec r : new Rec[] {a, b, c}) r.await("moved " + cb.getClientID() + " " + ch);
		c.await("moved " + ca.getClientID() + " " + ch);
		assertTrue(ch.equals(ca.getChannelID()) && ch.equals(cb.getChannelID()));
		assertEquals("", ca.sendChannelMessage("", "inside"));
		assertEquals("", ca.sendTextMessage(3, "", "after"));
		b.await("text inside");
		c.await("text after");
		assertFalse(c.got.contains("text inside"));
	}

	@Test
	public void kick() {
		Rec a = new Rec(), b = new Rec();
		TSClient ca = join("kicker", a), cb = join("kicked", b);
		long id = cb.getClientID();
		assertEquals("", cb.moveToChannel(cid(ca.createChannelJSON("Corner", "{}")), ""));
		assertEquals("", ca.kickClient(id, 4, "out"));
		b.await("kicked out");
		a.await("moved " + id + " 1");
		assertEquals("", ca.kickClient(id, 5, "off"));
		b.await("kicked off");
		a.await("leave " + id);
	}
}
