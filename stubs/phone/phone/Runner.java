package phone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the replacement server kept outside the app's sandbox, one server for the JVM.
 * Each test runs in a sandbox of its own, as a fresh process of the app: the app's singletons
 * (the MQTT client, the cookie writer, the call service's state...) do not carry over.
 */
public class Runner extends RobolectricTestRunner {
	static int process;

	public Runner(Class<?> test) throws InitializationError {
		super(test);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("server.").doNotAcquireClass("phone.Process" + process++).build();
	}
}
