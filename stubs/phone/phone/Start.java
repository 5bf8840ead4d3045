package phone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on a Phone and takes one command a line from standard input:
 * tap TEXT, tap @id, hold TEXT|@id [SECONDS], type @id TEXT, scroll, back, wait SECONDS, screen, shot FILE, quit.
 * The screen is printed after each command. Between commands the phone keeps running, as a phone left alone does.
 */
@RunWith(Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Phone phone = new Phone();
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null; ) lines.add(l);
			} catch (IOException e) {
				// standard input closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll();
			if (line == null && !reader.isAlive() && lines.isEmpty()) return;
			if (line == null) {
				phone.waitFor(0.2);
				continue;
			}
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			String[] w = line.split(" ", 2);
			String arg = w.length > 1 ? w[1].trim() : "";
			try {
				switch (w[0]) {
					case "tap":
						if (arg.startsWith("@")) phone.tapId(arg.substring(1));
						else phone.tap(arg);
						break;
					case "hold":
						boolean timed = arg.matches(".+ [0-9.]+");
						double secs = timed ? Double.parseDouble(arg.substring(arg.lastIndexOf(' ') + 1)) : 1;
						String what = timed ? arg.substring(0, arg.lastIndexOf(' ')) : arg;
						if (what.startsWith("@")) phone.holdId(what.substring(1), secs);
						else if (timed) phone.hold(what, secs);
						else phone.hold(what);
						break;
					case "type":
						String[] t = arg.split(" ", 2);
						phone.type(t[0].replaceFirst("^@", ""), t.length > 1 ? t[1] : "");
						break;
					case "scroll":
						phone.scroll();
						break;
					case "back":
						phone.back();
						break;
					case "wait":
						phone.waitFor(Double.parseDouble(arg));
						break;
					case "screen":
						break;
					case "shot":
						phone.shot(arg);
						break;
					case "quit":
						return;
					default:
						System.out.println("commands: tap TEXT | tap @id | hold TEXT|@id [SECONDS] | type @id TEXT | scroll | back | wait SECONDS | screen | shot FILE | quit");
						continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			System.out.print(phone.screen());
		}
	}
}
