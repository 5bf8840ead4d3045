package phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on a Phone and takes one command a line from standard input:
 * tap TEXT, tap @id, longtap TEXT, type @id TEXT, back, wait SECONDS, screen, shot FILE, quit.
 * The screen is printed after each command.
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
		String line;
		while ((line = in.readLine()) != null) {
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
					case "longtap":
						phone.longTap(arg);
						break;
					case "type":
						String[] t = arg.split(" ", 2);
						phone.type(t[0].replaceFirst("^@", ""), t.length > 1 ? t[1] : "");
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
						System.out.println("commands: tap TEXT | tap @id | longtap TEXT | type @id TEXT | back | wait SECONDS | screen | shot FILE | quit");
						continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			System.out.print(phone.screen());
		}
	}
}
