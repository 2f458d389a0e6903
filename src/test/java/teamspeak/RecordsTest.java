package teamspeak;

import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {
	@Test
	public void recordsCompareByValue() {
		TextMsg a = new TextMsg(), b = new TextMsg();
		for (TextMsg m : new TextMsg[] {a, b}) {
			m.setInvokerName("ann");
			m.setMessage("hi");
			m.setTargetMode(2);
		}
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertEquals("TextMsg{InvokerName:ann,InvokerUID:,Message:hi,TargetMode:2,TargetID:,}", a.toString());
		b.setTargetMode(3);
		assertNotEquals(a, b);
		Client c = new Client(), d = new Client();
		c.setIsSelf(true);
		assertNotEquals(c, d);
		d.setIsSelf(true);
		assertEquals(c, d);
	}
}
