/*
 * Runs CloudServerAPICaller against an in-process CloudServerApi that keeps its files in a temp
 * folder and knows one user, alice, with password secret. Before each test, the server is created
 * with port 0, and callers use the port getPort reports; after each test, it is closed. The tests
 * cover IPA instrumentation, keystore upload, access keys over Basic and Bearer authentication,
 * and a refused licence request. They read what the server recorded through its lastHeaders and
 * refusedLicences fields.
 */
package com.torlelin.image.agent.cloudserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.image.agent.InternalException;
import com.torlelin.stubs.cloud.CloudServerApi;
import com.torlelin.utils.EmulatorUtils;
import com.torlelin.utils.EncryptUtils;

public class CloudServerAPICallerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServerApi server;
	private File state;

	@Before
	public void start() throws Exception {
		state = tmp.newFolder("server");
		server = new CloudServerApi(state, 0);
		server.addUser("alice", "secret");
	}

	@After
	public void stop() {
		server.close();
	}

	/**
	 * Targets the local server as alice. auth is the password or key, projectId may be null, and
	 * bearer selects Bearer over Basic authentication.
	 */
	private CloudServerAPICaller caller(String auth, String projectId, boolean bearer) {
		return new CloudServerAPICaller("127.0.0.1", String.valueOf(server.getPort()), "alice", auth, false, projectId, bearer);
	}

	@Test
	public void instrumentedIpaIsSaved() throws Exception {
		File ipa = tmp.newFile("app.ipa");
		// A minimal IPA: a zip holding only the app's Info.plist.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
			zip.putNextEntry(new ZipEntry("Payload/App.app/Info.plist"));
			zip.write("<plist/>".getBytes(StandardCharsets.UTF_8));
		}
		// The returned file keeps the original entries and adds instrumentation.txt, which holds
		// the serial passed in.
		File result = caller("secret", null, false).instrumentIpa(ipa, "SERIAL-1", true);
		try (ZipFile zip = new ZipFile(result)) {
			assertEquals("<plist/>", new String(zip.getInputStream(zip.getEntry("Payload/App.app/Info.plist")).readAllBytes()));
			assertEquals("SERIAL-1", new String(zip.getInputStream(zip.getEntry("instrumentation.txt")).readAllBytes()));
		}
	}

	@Test
	public void customKeystoreIsUploaded() throws Exception {
		File keystore = tmp.newFile("release.p12");
		// A PKCS12 store holding one secret key under the alias release, saved with store and key
		// password kspass.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setEntry("release", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection("kspass".toCharArray()));
		try (FileOutputStream out = new FileOutputStream(keystore)) {
			ks.store(out, "kspass".toCharArray());
		}
		String path = caller("secret", null, false).uploadCustomKeystore(keystore.getPath(), "kspass", "release", "kspass");
		// The stored copy lands under keystores/<user>/ with its file name kept, and its absolute
		// path is returned.
		assertEquals(new File(state, "keystores/alice/release.p12").getAbsolutePath(), path);
		// An alias that is not in the store makes the upload fail with InternalException. The file
		// from the earlier upload is still in place afterwards.
		assertThrows(InternalException.class,
				() -> caller("secret", null, false).uploadCustomKeystore(keystore.getPath(), "kspass", "other", "kspass"));
		assertTrue(new File(path).exists());
	}

	@Test
	public void accessKeyWithBasicThenBearer() throws Exception {
		// Basic: the password may come encrypted; the project goes in ProjectName
		String key = caller(EncryptUtils.encrypt("secret", "texprhyxy"), "7", false).getAccessKey();
		assertEquals("id:7", server.lastHeaders.getFirst("ProjectName"));
		// The key obtained over Basic works as a Bearer token and yields the same key. Bearer
		// calls send no ProjectName header.
		assertEquals(key, caller(key, "7", true).getAccessKey());
		assertNull(server.lastHeaders.getFirst("ProjectName"));
		// A wrong password fails with InternalException.
		assertThrows(InternalException.class, () -> caller("wrong", null, false).getAccessKey());
	}

	@Test
	public void licenceIsRefused() {
		// The test is skipped when no MAC address can be found.
		Assume.assumeNotNull(EmulatorUtils.getMacAddress(new HashMap<>()));
		InternalException e = assertThrows(InternalException.class, () -> caller("secret", null, false).obtainLicense(true));
		assertEquals(InternalException.INTERNAL_ERROR, e.getCauseId());
		// The server recorded the refused request, and its text carries licensed=true from the
		// argument.
		assertTrue(server.refusedLicences.get(0).contains("licensed=true"));
	}
}
