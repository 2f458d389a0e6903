/*
 * Connects to the address and nickname given as the first two arguments, printing each callback
 * event by name with its arguments. It then prints the connect result, the channel and client
 * lists and sends a channel message, and finally waits five seconds before disconnecting.
 */
import java.lang.reflect.Proxy;
import java.util.Arrays;
import teamspeak.*;

public class Example {
	public static void main(String[] args) throws Exception {
		EventCallback cb = (EventCallback) Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[] {EventCallback.class},
			(p, m, a) -> { System.out.println(m.getName() + " " + Arrays.toString(a)); return null; });
		TSClient c = Teamspeak.newClient();
		System.out.println(c.connect(args[0], args[1], "", "", "", cb));
		System.out.println(c.getChannelsJSON() + "\n" + c.getClientsJSON());
		c.sendChannelMessage("", "hello from " + args[1]);
		Thread.sleep(5000);
		c.disconnect();
		Thread.sleep(100);
	}
}
