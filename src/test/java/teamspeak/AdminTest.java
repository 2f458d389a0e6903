package teamspeak;

import static org.junit.Assert.*;
import static teamspeak.Harness.*;

import org.junit.Test;

public class AdminTest {
	static String dbid(TSClient c, long clid) {
		return c.getClientDetailInfoJSON(clid).replaceAll(".*\"client_database_id\":\"(\\d+)\".*", "$1");
	}

	@Test
	public void bans() {
		TSClient admin = join("banner", new Rec()), c = new TSClient();
		String id = Teamspeak.generateIdentity(8);
		Rec r = new Rec();
		assertEquals("", c.connectWithIdentity(ADDR, "me", "", "", "", id, r));
		String uid = r.self().getUID();
		c.disconnect();
		assertEquals("", admin.addBan("", "Badname", "", 0, "by name"));
		assertEquals("", admin.addBan("", "", uid, 60, "by uid"));
		String bans = admin.listBansJSON();
		assertTrue(bans, bans.contains("\"name\":\"Badname\"") && bans.contains(uid));
		assertEquals("banned: by name", c.connect(ADDR, "Badname", "", "", "", r));
		assertEquals("banned: by uid", c.connectWithIdentity(ADDR, "me", "", "", "", id, r));
		assertEquals("", admin.deleteBan(bans.replaceAll(".*\"banid\":\"(\\d+)\"[^}]*by uid.*", "$1")));
		assertEquals("", c.connectWithIdentity(ADDR, "me", "", "", "", id, r));
		assertEquals("", admin.deleteAllBans());
		assertEquals("[]", admin.listBansJSON());
		assertEquals("", new TSClient().connect(ADDR, "Badname", "", "", "", r));
	}

	@Test
	public void complaints() {
		TSClient a = join("accuser", new Rec()), b = join("witness", new Rec()), t = join("target", new Rec());
		String tid = dbid(a, t.getClientID());
		assertEquals("", a.addComplaint(tid, "rude"));
		assertEquals("", b.addComplaint(tid, "loud"));
		assertTrue(a.listComplaintsJSON(tid).matches(".*rude.*loud.*") && a.listComplaintsJSON("").matches(".*rude.*loud.*"));
		assertEquals("", a.deleteComplaint(tid, dbid(a, a.getClientID())));
		assertTrue(a.listComplaintsJSON(tid).matches("[^r]*loud[^r]*"));
	}

	@Test
	public void privilegeKeys() {
		TSClient c = join("promoted", new Rec());
		String key = SERVER.get("token");
		assertTrue(c.listTokensJSON().contains(key));
		assertEquals("", c.useToken(key));
		assertTrue(c.getClientDetailInfoJSON(c.getClientID()).contains("\"client_servergroups\":\"6\""));
		assertFalse(c.listTokensJSON().contains(key));
		assertEquals("invalid token", c.useToken(key));
	}

	@Test
	public void lookups() {
		TSClient a = join("finder", new Rec()), b = join("Findme Person", new Rec());
		assertTrue(a.getClientDetailInfoJSON(b.getClientID()).contains("\"client_nickname\":\"Findme Person\""));
		assertTrue(a.findClientByNameJSON("dme Per").contains("\"clid\":\"" + b.getClientID() + "\""));
		assertTrue(a.findClientByDBIDJSON(dbid(a, b.getClientID())).contains("Findme Person"));
		b.disconnect();
		eventually(() -> !a.getClientsJSON().contains("Findme"));
		assertTrue(a.listDBClientsJSON(0, 1000).contains("Findme Person"));
	}
}
