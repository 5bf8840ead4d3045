package phone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.Server;

/**
 * Robolectric with the replacement server kept outside the app's sandbox, one server for the JVM
 * (and dom4j, which keeps its factory where a later sandbox would find it).
 * Each test runs in a sandbox of its own, as a fresh process of the app: the app's singletons
 * (the MQTT client, the cookie writer, the call service's state...) do not carry over; and it
 * starts on a fresh server (started if need be), with the seed's state and no device of an earlier
 * test connected.
 */
public class Runner extends RobolectricTestRunner {
	static int process;

	public Runner(Class<?> test) throws InitializationError {
		super(test);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("server.").doNotAcquirePackage("org.dom4j.").doNotAcquireClass("phone.Process" + process++).build();
	}

	@Override
	protected Statement methodBlock(FrameworkMethod method) {
		Statement test = super.methodBlock(method);
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				Server.start();
				Server.reset();
				test.evaluate();
			}
		};
	}
}
