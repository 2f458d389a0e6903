import java.lang.reflect.Proxy;
import java.util.Arrays;
import teamspeak.*;

/** Connects, prints the channels and clients, greets its channel and prints the events of five seconds. */
public class Example {
	public static void main(String[] args) throws Exception {
		EventCallback cb = (EventCallback) Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[] {EventCallback.class},
			(p, m, a) -> { System.out.println(m.getName() + " " + Arrays.toString(a)); return null; });
		TSClient c = Teamspeak.newClient();
		String err = c.connect(args[0], args[1], "", "", "", cb);
		if (!err.isEmpty()) throw new IllegalStateException(err);
		System.out.println("channels " + c.getChannelsJSON());
		System.out.println("clients " + c.getClientsJSON());
		c.sendChannelMessage("", "hello from " + args[1]);
		Thread.sleep(5000);
		c.disconnect();
		Thread.sleep(100);
	}
}
