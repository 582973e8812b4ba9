// The host's runner: Robolectric, with the app's own Apache HTTP client and the replacement
// server loaded outside the sandbox. android-all holds a few legacy org.apache.http classes that
// would otherwise stand in for the client's own and break it; the server is then one per JVM. It
// makes the server's certificate before any test, as the JVM reads the trust store only once.
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			replacement.ReplacementServer.makeCertificate(new java.io.File(System.getProperty("javax.net.ssl.trustStore")));
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	/**
	 * Unlike the base runner, these packages are not loaded again for each sandbox but once by the
	 * JVM's loader, shared by all tests.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("replacement")
				.build();
	}
}
