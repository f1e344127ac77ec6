/*
 * Reads a developer archive, a zip holding .p12 keystores and .mobileprovision profiles, keeping
 * the certificates that are currently valid and the profiles, and can copy single entries back
 * out. Loading is lazy: check, getCertificates and getProfiles each call loadArchive on first use.
 * loadArchive fills the shared certificates and profiles lists and sets flags, which check then
 * turns into errors. The static helpers work without an instance: readP12Certificates reads one
 * keystore stream, and findProfilesFor and findCertificatesFor pair certificates with profiles by
 * Base64 certificate key. validateCertificateAndProfile combines these helpers for a standalone
 * .p12 file and profile file.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.device.ios.profile.ProvisioningProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DeveloperProfileLogic {

	private static final Logger _log = Logger.getLogger(DeveloperProfileLogic.class);

	private final File _file;
	private final String _password;
	/**
	 * When true, loading drops every profile whose isMatching() returns false.
	 */
	private boolean _matchingOnly;
	private boolean loaded = false;
	private List<CertificateEntry> certificates = new LinkedList<>();
	private List<ProvisioningProfile> profiles = new LinkedList<>();
	/**
	 * The three flags below record what the archive contained even when nothing could be loaded
	 * from it, so check can tell an archive without such entries from one whose entries failed.
	 * certificateExpired is set when any certificate fails its validity check.
	 */
	private boolean hasProfiles = false;
	private boolean hasCertificates = false;
	private boolean certificateExpired = false;

	public DeveloperProfileLogic(File file, String password, boolean matchingOnly) {
		_file = file;
		_password = password;
		_matchingOnly = matchingOnly;
	}

	/**
	 * Each entry is routed by its name suffix. A failure on one entry is only logged and the walk
	 * continues. Failure to open the zip is rethrown without its cause, and loaded stays false.
	 */
	private void loadArchive() {

		try (ZipFile zipFile = new ZipFile(_file)) {
			Collections.list(zipFile.entries()).stream().forEach(entry -> {
				if (entry.getName().endsWith(".p12")) {
					hasCertificates = true;
					try (InputStream is = zipFile.getInputStream(entry)) {

						loadP12Entry(entry, is);
					} catch (IOException e) {
						_log.warn(String.format("Problem reading p12 entry %s in %s", entry.getName(), _file));
					}
				}
				if (entry.getName().endsWith(".mobileprovision")) {
					hasProfiles = true;
					try (InputStream is = zipFile.getInputStream(entry)) {

						ProvisioningProfile profile = new ProvisioningProfile(entry.getName(), is);
						if (profile != null) {
							// With _matchingOnly false, every parsed profile is kept.
							if (!_matchingOnly || profile.isMatching()) {
								profiles.add(profile);
							}
						}
					} catch (IOException e) {
						_log.warn(String.format("Problem reading mobile provision entry %s in %s", entry.getName(), _file));
					}
				}

			});
		} catch (IOException e) {
			throw new RuntimeException("Could not read archive " + _file);
		}
		// Set only after a full pass, so a successful load happens at most once per instance.
		loaded = true;
	}

	/**
	 * An archive that held profiles but kept none fails; with _matchingOnly set, that includes an
	 * archive whose profiles all fail isMatching. An archive that held .p12 entries but yielded no
	 * certificate fails with the expired message if any certificate was expired. Otherwise it
	 * fails with the password message, which also covers a keystore that failed to load for any
	 * reason. An archive with neither kind of entry passes.
	 */
	public void check() {
		if (!loaded) {
			loadArchive();
		}
		if (hasProfiles && profiles.size() < 1) {
			throw new RuntimeException("Unable to read the provisioning profile.");
		}
		if (hasCertificates && certificates.size() < 1) {
			if (certificateExpired) {
				throw new RuntimeException("Certificate is Expired.");
			} else {
				throw new RuntimeException("Password is incorrect.");
			}
		}
	}

	/**
	 * Loads the entry as a PKCS#12 keystore through SunJSSE using the archive password, and adds
	 * one CertificateEntry for each alias whose certificate is currently valid. The key is the
	 * Base64 of the encoded certificate, the value later compared against a profile's certificate
	 * keys. Load errors are only logged.
	 */
	private void loadP12Entry(ZipEntry entry, InputStream is) {
		try {

			KeyStore keyStore = KeyStore.getInstance("pkcs12", "SunJSSE");
			keyStore.load(is, _password.toCharArray());
			Enumeration<String> e = keyStore.aliases();

			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				Certificate cert = keyStore.getCertificate(alias);
				String key = new Base64().encodeAsString(cert.getEncoded());
				String description;
				if (cert instanceof X509Certificate) {
					description = ((X509Certificate) cert).getSubjectDN().toString();
				} else {
					description = "";
				}
				// Any exception here, including a failed cast for a non-X.509 certificate or a
				// not-yet-valid date, skips the alias and sets certificateExpired.
				try {
					((X509Certificate) cert).checkValidity();
				} catch (Exception ex) {
					certificateExpired = true;
					continue;
				}
				CertificateEntry certificateEntry = new CertificateEntry(key, description, alias, entry.getName(),
						((X509Certificate) cert).getNotAfter());
				certificates.add(certificateEntry);
			}
		} catch (GeneralSecurityException e) {
			_log.warn("Could not read .p12 " + entry.getName(), e);
		} catch (IOException e) {
			_log.warn("Could not read .p12 " + entry.getName(), e);
		}
	}

	/**
	 * Reads each alias the same way as loadP12Entry, but from a caller-supplied stream, names
	 * entries after f and tracks no expiry flag. An IOException, which is how KeyStore.load
	 * reports a wrong password, becomes the password error. A GeneralSecurityException is only
	 * logged and leaves an empty or partial list.
	 */
	public static List<CertificateEntry> readP12Certificates(File f, InputStream is, String password) {
		List<CertificateEntry> certificates = new LinkedList<>();
		try {

			KeyStore keyStore = KeyStore.getInstance("pkcs12", "SunJSSE");
			keyStore.load(is, password.toCharArray());
			Enumeration<String> e = keyStore.aliases();

			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				Certificate cert = keyStore.getCertificate(alias);
				String key = new Base64().encodeAsString(cert.getEncoded());
				String description;
				if (cert instanceof X509Certificate) {
					description = ((X509Certificate) cert).getSubjectDN().toString();
				} else {
					description = "";
				}
				try {
					((X509Certificate) cert).checkValidity();
				} catch (Exception ex) {
					continue;
				}
				CertificateEntry certificateEntry = new CertificateEntry(key, description, alias, f.getName(),
						((X509Certificate) cert).getNotAfter());
				certificates.add(certificateEntry);
			}
		} catch (GeneralSecurityException e) {
			_log.warn("Could not read .p12 " + f.getName(), e);
		} catch (IOException e) {
			_log.warn("Could not read .p12 " + f.getName(), e);
			throw new RuntimeException("Password is incorrect.");
		}
		return certificates;
	}

	/*
	 * Returns the index where needle starts in haystack (or where a match cut off
	 * by the end of haystack starts), or -1 if not found.
	 */
	private static int indexOfPattern(byte[] haystack, char[] needle) {
		int result = -1;
		int found = 0;

		// Each byte is compared as a signed value, so only needle characters below 128 can match.
		// For needle "ab" in "xab", the first match is at i=1 and the method returns 1. In "xa",
		// the loop ends with found=1 and also returns 1.
		for (int i = 0; i < haystack.length; i++) {
			if (needle[found] == haystack[i]) {
				if (found == 0) {
					result = i;
				}

				found++;

				if (found == needle.length) {
					return result;
				}
			} else {
				result = -1;
				found = 0;
			}
		}

		return result;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller are seen by later check
	 * calls.
	 */
	public List<CertificateEntry> getCertificates() {
		if (!loaded) {
			loadArchive();
		}
		return certificates;
	}

	/**
	 * Uses the same lazy load as getCertificates and returns the internal profiles list.
	 */
	public List<ProvisioningProfile> getProfiles() {
		if (!loaded) {
			loadArchive();
		}
		return profiles;
	}

	public void exportCertificate(CertificateEntry cert, File out) {
		extractEntry(cert.filename, out);
	}

	public void exportProfile(ProvisioningProfile profile, File out) {
		extractEntry(profile.getFileName(), out);
	}

	/**
	 * Reopens the archive and copies each entry whose name equals name into out. A missing entry
	 * only logs a warning and leaves out unwritten, while an unreadable archive throws. out must
	 * have a parent, because getParentFile() is dereferenced.
	 */
	private void extractEntry(String name, File out) {
		out.getParentFile().mkdirs();
		// An AtomicBoolean is used because the lambda cannot assign a local. getAndSet returns
		// true only from the second copy on, and each such copy overwrites out and logs a
		// duplicate warning.
		AtomicBoolean found = new AtomicBoolean(false);
		try (ZipFile zipFile = new ZipFile(_file)) {
			Collections.list(zipFile.entries()).stream().filter(e -> e.getName().equals(name)).forEach(entry -> {
				try (InputStream is = zipFile.getInputStream(entry)) {
					try (FileOutputStream fos = new FileOutputStream(out)) {
						IOUtils.copy(is, fos);
						if (found.getAndSet(true)) {
							_log.warn(String.format("When reading archive %s into %s found duplicate entry", _file, name));
						}
					}

				} catch (IOException e) {
					_log.warn(String.format("Could not read archive %s in entry %s", _file, entry.getName()));

				}
			});
		} catch (IOException e) {
			throw new RuntimeException("Could not read archive " + _file);
		}
		if (!found.get()) {
			_log.warn(String.format("Could not find in archive %s an entry %s", _file, name));
		}
	}

	/**
	 * For each of the profile's keys, adds the first certificate in list with that key. The result
	 * follows the profile's key order and holds at most one entry per key.
	 */
	public static List<CertificateEntry> findProfilesFor(ProvisioningProfile profile, List<CertificateEntry> list) {
		List<CertificateEntry> result = new LinkedList<>();
		for (String key : profile.getCertificateKeys()) {
			for (CertificateEntry cert : list) {
				if (cert.key.equals(key)) {
					result.add(cert);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns, in list order, each profile that names profile.key among its certificate keys; the
	 * break adds each profile at most once.
	 */
	public static List<ProvisioningProfile> findCertificatesFor(CertificateEntry profile,
			List<ProvisioningProfile> list) {
		List<ProvisioningProfile> result = new LinkedList<>();
		for (ProvisioningProfile cert : list) {
			for (String key : cert.getCertificateKeys()) {
				if (profile.key.equals(key)) {
					result.add(cert);
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Throws unless at least one valid certificate from the .p12 is named by the profile, so a
	 * file with only expired certificates ends in the mismatch error. Opening or closing either
	 * file reports a read error. Any other failure while reading the .p12, including
	 * readP12Certificates' own exception, becomes the password error.
	 */
	public static void validateCertificateAndProfile(File certificate, File profileFile, String password) {
		ProvisioningProfile profile = null;
		List<CertificateEntry> certlist = new LinkedList<>();
		try (FileInputStream profileInputStream = new FileInputStream(profileFile)) {
			profile= new ProvisioningProfile(profileFile.getName(), profileInputStream);
		} catch (IOException e) {
		    throw new RuntimeException("Cannot read the file: " + profileFile);
		}
		try (FileInputStream certificateInputStream = new FileInputStream(certificate)) {
			certlist = readP12Certificates(certificate, certificateInputStream, password);
		} catch (IOException e) {
		    throw new RuntimeException("Cannot read the file: " + certificate);
		} catch (Exception e) {
			throw new RuntimeException("Password is incorrect.");
		}
		List<CertificateEntry> matching = DeveloperProfileLogic.findProfilesFor(profile,certlist);
		if (matching.size() == 0) {
				throw new RuntimeException("The selected certificate and provision profile doesn't match.");
		}
	}

    /**
     * Deletes a fixed directory tree and uses nothing else in this class.
     */
    public static void main(String[] args) throws IOException {
    	FileUtils.deleteDirectory(new File("C:\\workspace\\acmesoft\\autoBuildRegression\\testdata\\seetestdata\\scenarios"));
	}
}
