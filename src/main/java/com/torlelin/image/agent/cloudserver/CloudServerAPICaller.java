/*
 * Calls a remote server over HTTP or HTTPS using the host, port, credentials and project id fixed
 * at construction. Each request method builds its URL with buildUrl, adds authorization with
 * addAuthHeaders, runs it on a fresh client from createHttpClient, and turns a non-200 status or a
 * failure into an InternalException. The reply is handled in one of four ways: streamed into a
 * temp file, parsed as JSON for one nested string, returned as text, or only checked for status.
 * No field changes after construction, so the methods can be called in any order.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudagent.api.AgentConnections;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.StudioModel2;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileHelper;
import com.torlelin.utils.EmulatorUtils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class CloudServerAPICaller {
	private static final Logger log = Logger.getLogger(CloudServerAPICaller.class);
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Chooses both the URL scheme in buildUrl and whether createHttpClient sets up the JVM's
	 * default SSL context.
	 */
	private boolean secure;
	private String serverHost;
	private String serverPort;
	private String username;
	/**
	 * Holds the bearer token when bearer is true; otherwise it holds the password, which may be
	 * encrypted or plain.
	 */
	private String auth;
	/**
	 * Sent only with Basic authorization, in the ProjectName header.
	 */
	private String loginProjectId;
	private boolean bearer;

	public CloudServerAPICaller(String serverHost, String serverPort, String username, String auth,
			boolean secure, String loginProjectId, boolean bearer) {
		this.secure = secure;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.username = username;
		this.auth = auth;
		this.loginProjectId = loginProjectId;
		this.bearer = bearer;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getServerPort() {
		return serverPort;
	}

	public String getUsername() {
		return username;
	}

	public String getAuth() {
		return auth;
	}
	
	public String getLoginProjectId() {
		return loginProjectId;
	}

	public boolean isBearer() {
		return bearer;
	}

	/**
	 * Bearer mode sends auth unchanged, so auth "abc" gives "Bearer abc". Otherwise the header is
	 * "Basic " plus the Base64 of user:password, and a non-empty project id "42" also adds
	 * "ProjectName: id:42".
	 */
	private void addAuthHeaders(HttpRequestBase httpRequestBase){
		String authToken = null;
		if (isBearer()){
			authToken = getAuth();
		} else {
			authToken = encodeCredentials(getUsername(), getAuth());
		}
		httpRequestBase.addHeader("Authorization", (isBearer() ? "Bearer " : "Basic ") + authToken);
		if (!isBearer() && loginProjectId != null && !loginProjectId.isEmpty()) {
			httpRequestBase.addHeader("ProjectName","id:" + loginProjectId);
		}
	}

	/**
	 * Uploads the file as multipart and writes the response body into a new temp ".ipa" file,
	 * which is returned. A non-200 status is thrown inside the try, so the catch wraps it in the
	 * generic "Cannot instrument" message. Both streams are closed in finally, and close errors
	 * are ignored; the client, with its connection, is closed when the call ends.
	 */
	public File instrumentIpa(File file, String deviceSerialNumber, boolean needToInstrument){
		File result = null;
		InputStream is = null;
		FileOutputStream outFile = null;
		try (FileInputStream fileInputStream = new FileInputStream(file);
				CloseableHttpClient httpClient = createHttpClient()){
			String url = buildUrl("/api/v1/applications/instrument");
			HttpPost httpPost = new HttpPost(url);
			MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
			// The first text part uses the uploaded file's name as its field name and "yes" as its
			// value.
			multiPartBuilder.addTextBody(file.getName(), "yes", ContentType.TEXT_PLAIN);
			multiPartBuilder.addTextBody("deviceSerialNumber", deviceSerialNumber);
			multiPartBuilder.addTextBody("needToInstrument", String.valueOf(needToInstrument));
			multiPartBuilder.addBinaryBody("file", fileInputStream, ContentType.APPLICATION_OCTET_STREAM,
					file.getName());
			httpPost.setEntity(multiPartBuilder.build());
			addAuthHeaders(httpPost);
			log.info("Sending 'POST' request to URL : " + url + " file: " + file.getAbsolutePath()
					+ " Device serial number: " + deviceSerialNumber);
			CloseableHttpResponse response = httpClient.execute(httpPost);

			// The status is checked before the body is read, so an error reply is never written
			// into the temp file.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String errorMessage = "Response: " + response.getStatusLine();
				log.error(errorMessage);
				throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
			}

			is = response.getEntity().getContent();
			// The temp file is created only after a 200 reply. If copying fails after this point,
			// the exception is wrapped and thrown, so result is not returned.
			result = TempFileHelper.getInstance().createTempFile("app_", ".ipa", "", true);
			outFile = new FileOutputStream(result.getAbsolutePath());

			int read = -1;
			byte[] byteArrray = new byte[BUFFER_SIZE];
			// read returns up to BUFFER_SIZE bytes, and only that many are written. A last chunk
			// of 100 bytes writes 100, not 4096.
			while ((read = is.read(byteArrray)) != -1) {
				outFile.write(byteArrray, 0, read);
			}
			

		} catch (Exception ex) {
			String errorMessage = "Cannot instrument iOS application on cloud server.";
			log.error(errorMessage, ex);
			throw new InternalException(ex, errorMessage, InternalException.INTERNAL_ERROR);
		} finally {
			// Each stream is closed in its own try, so a failure closing the output file still
			// lets the input stream close.
			try {
				if (outFile != null) {
					outFile.close();
				}
			} catch (IOException e1) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
			}
		}

		return result;

	}

	/**
	 * Uploads the keystore file at the given local path with its passwords and alias, and returns
	 * the path the server reports. A reply such as {"data":{"path":"p"}} yields "p".
	 */
	public String uploadCustomKeystore(String keystore, String keystorePassword, String alias,
			String keyPassword) {
		File keystoreFile = new File(keystore);
		try (FileInputStream fileInputStream = new FileInputStream(keystoreFile);
				CloseableHttpClient httpClient = createHttpClient()) {
			String url = buildUrl("/api/v1/applications/uploadCustomKeystore");
			HttpPost httpPost = new HttpPost(url);
			MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
			multiPartBuilder.addTextBody("keyPassword", keyPassword);
			multiPartBuilder.addTextBody("keystorePassword", keystorePassword);
			multiPartBuilder.addTextBody("alias", alias);
			multiPartBuilder.addBinaryBody("file", fileInputStream, ContentType.APPLICATION_OCTET_STREAM,
					keystoreFile.getName());
			httpPost.setEntity(multiPartBuilder.build());
			addAuthHeaders(httpPost);
			log.info("Sending 'POST' request to URL : " + url + " file: " + keystoreFile.getAbsolutePath());
			CloseableHttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String errorMessage = "Response: " + response.getStatusLine();
				log.error(errorMessage);
				throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
			}

			InputStream is = response.getEntity().getContent();
			String content = IOUtils.toString(is, StandardCharsets.UTF_8);
			@SuppressWarnings("unchecked")
			LinkedTreeMap<String, LinkedTreeMap<String, String>> json = new Gson().fromJson(content, LinkedTreeMap.class);
			return json.get("data").get("path");

		} catch (Exception ex) {
			String errorMessage = "Cannot upload custom keystore";
			log.error(errorMessage, ex);
			throw new InternalException(ex, errorMessage, InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * Sends a GET and returns the "key" string from the "data" object of the JSON reply, using the
	 * same parsing as uploadCustomKeystore.
	 */
	public String getAccessKey() {
		FileOutputStream outFile = null;
		InputStream is = null;
		try {
			String url = buildUrl("/api/v1/grid/get-access-key");
			CloseableHttpClient httpClient = createHttpClient();
			HttpGet httpGet = new HttpGet(url);
			addAuthHeaders(httpGet);
			CloseableHttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String errorMessage = "Response: " + response.getStatusLine();
				log.error(errorMessage);
				throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
			}

			InputStream is2 = response.getEntity().getContent();
			String content = IOUtils.toString(is2, StandardCharsets.UTF_8);
			@SuppressWarnings("unchecked")
			LinkedTreeMap<String, LinkedTreeMap<String, String>> json = new Gson().fromJson(content, LinkedTreeMap.class);
			return json.get("data").get("key");

		} catch (Exception ex) {
			String errorMessage = "Cannot get Access Key";
			log.error(errorMessage, ex);
			throw new InternalException(ex, errorMessage, InternalException.INTERNAL_ERROR);
		} finally {
			try {
				if (outFile != null) {
					outFile.close();
				}
			} catch (IOException e1) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
			}
		}

	}

	public static void main(String[] args) {
	}

	/**
	 * Reports this machine's IP and MAC address, the product name and isStart (sent as "licensed")
	 * as query parameters. The reply body is not read; only the status matters.
	 */
	public void obtainLicense(boolean isStart) {
		try {
			Map<String, String> macAddressesMap = new HashMap<>();
			// The IP and MAC values are read afterwards from the map passed into this lookup. Only
			// a null return counts as failure.
			String mac = EmulatorUtils.getMacAddress(macAddressesMap);
			if (mac != null) {
				String url = buildUrl("/api/v1/license/get-license");
				List<NameValuePair> params = new LinkedList<>();
				params.add(new BasicNameValuePair("ipAddress", macAddressesMap.get("IP_Address")));
				params.add(new BasicNameValuePair("macAddress", macAddressesMap.get("MAC_Address")));
				params.add(new BasicNameValuePair("productName",
						StudioModel2.getInstance().getProductName()));
				params.add(new BasicNameValuePair("licensed", String.valueOf(isStart)));
				// The parameters are URL-encoded as UTF-8 and joined with "&" before being added
				// to the URL after "?".
				String paramString = URLEncodedUtils.format(params, "utf-8");
				String request = url + "?" + paramString;

				CloseableHttpClient httpClient = createHttpClient();
				HttpGet httpGet = new HttpGet(request);
				addAuthHeaders(httpGet);
				CloseableHttpResponse response = httpClient.execute(httpGet);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					String errorMessage = "Response: " + response.getStatusLine();
					log.error(errorMessage);
					throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
				}

			} else {
				// This is thrown inside the try, so the caller receives it wrapped under the
				// "Could not obtain cloud license" message.
				throw new InternalException(null, "Could not get MAC address",
						InternalException.INTERNAL_ERROR);
			}

		} catch (Exception ex) {
			String msg = "Could not obtain cloud license";
			log.error(msg, ex);
			throw new InternalException(ex, msg, InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * Sends a GET (form null) or a form POST to the path and returns the body of the 200 reply;
	 * any other reply or failure is an InternalException.
	 */
	public String request(String urlEnding, List<NameValuePair> form) {
		HttpRequestBase request;
		// Only null selects GET. An empty list still sends a POST with an empty form body.
		if (form == null) {
			request = new HttpGet(buildUrl(urlEnding));
		} else {
			HttpPost post = new HttpPost(buildUrl(urlEnding));
			post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			request = post;
		}
		// The request is built and authorized before the try, so exceptions raised while building
		// it are not wrapped by the catch below.
		addAuthHeaders(request);
		try (CloseableHttpClient httpClient = createHttpClient();
				CloseableHttpResponse response = httpClient.execute(request)) {
			// The body is read before the status is checked, so the error message can include the
			// server's reply text. A reply with no entity gives "".
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new InternalException(null, "Response: " + response.getStatusLine() + " " + body, InternalException.INTERNAL_ERROR);
			}
			return body;
		} catch (IOException e) {
			throw new InternalException(e, "Cloud server call failed: " + urlEnding, InternalException.INTERNAL_ERROR);
		}
	}

	private String buildUrl(String urlEnding) {
		String protocol = isSecure() ? "https" : "http";
		return protocol + "://" + getServerHost() + ":" + getServerPort() + urlEnding;

	}

	/**
	 * Any exception from decryption means the value is used as plain text. User "u" with password
	 * "p" becomes "u:p", encoded as "dTpw". getBytes uses the platform default charset, so
	 * non-ASCII credentials depend on it.
	 */
	private static String encodeCredentials(String username, String password) {
		String decryptedPassword;
		try {
			decryptedPassword = EncryptUtils.decrypt(password, "texprhyxy");
		} catch (Exception e) {
			// Not an encrypted value; use it as is
			decryptedPassword = password;
		}
		String clearString = username + ":" + decryptedPassword;
		String encodedString = Base64.getEncoder().encodeToString(clearString.getBytes());
		return encodedString;
	}
	
	@SneakyThrows
	private CloseableHttpClient createHttpClient() {
		HttpClientBuilder builder;
		if (isSecure()) {
			builder = HttpClients.custom().setSSLContext(SSLContext.getDefault())
					.setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		} else {
			builder = HttpClientBuilder.create();
		}
		AgentConnections.configureProxySettings(builder);
		return builder.build();
	}
	
}
