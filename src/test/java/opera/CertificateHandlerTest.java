package opera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertificateHandlerTest
{
	private static Path keys;

	@BeforeClass
	public static void start() throws Exception
	{
		Site.start();
		keys = Files.createTempDirectory("keys");
	}

	// A self-signed certificate made by keytool.
	private static Certificate certificate(String name) throws Exception
	{
		Path store = keys.resolve(name + ".p12");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name,
			"-keystore", store.toString(), "-storepass", "password").inheritIO().start();
		// A nonzero keytool exit leaves no usable keystore, so the test fails here rather than
		// when the keystore is loaded.
		assertTrue(process.waitFor() == 0);
		return KeyStore.getInstance(store.toFile(), "password".toCharArray()).getCertificate(name);
	}

	private static boolean allPermissionAfter(String answers, Certificate... signers) throws Exception
	{
		// The prompt reads input a byte at a time up to a newline, so each line of answers is used
		// by exactly one chain.
		System.setIn(new ByteArrayInputStream(answers.getBytes()));
		CodeSource source = new CodeSource(new URL(Site.base + "signed.jar"), signers);
		return new PluginClassLoader(new URL(Site.base)).getPermissions(source).implies(new AllPermission());
	}

	@Test
	public void eachSignersChainIsOfferedUntilOneIsAccepted() throws Exception
	{
		Certificate first = certificate("First"), second = certificate("Second");
		assertTrue(allPermissionAfter("Y\n", first));
		assertFalse(allPermissionAfter("n\n", first));
		Site.terminal.reset();
		// "no" refuses the first chain and "y" accepts the second, and the terminal output shows
		// that the chains are offered in signer order.
		assertTrue(allPermissionAfter("no\ny\n", first, second));
		String terminal = Site.terminal.toString();
		assertTrue(terminal.indexOf("subject: CN=First") < terminal.indexOf("subject: CN=Second"));
		// With empty input the prompt reads an empty line, and that refuses each chain.
		assertFalse(allPermissionAfter("", first, second));
		assertFalse(CertificateHandler.checkCertificates(new CodeSource(new URL(Site.base), (Certificate[]) null)));
	}
}
