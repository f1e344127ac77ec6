/*
 * Uploads one file to an agent's /remoting/fileUpload endpoint as a multipart POST and returns the
 * reply with everything up to its last colon removed. The constructor only stores settings. Each
 * upload builds its own HTTP client with no connection reuse, a 10-second socket timeout, logged
 * retries, and optional TLS and proxy settings, and closes it afterward.
 */
package com.torlelin.cloudagent.api;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class UploadFileLogic {
    private static Logger log = Logger.getLogger(UploadFileLogic.class);

    private File fileToUpload;
    private String hostname;
    private int port;
    private String agentPath;
    private long fileTtl;
    private boolean secured;

    public UploadFileLogic(File fileToUpload, String hostname, int port,
                           long fileTtl, boolean secured) {
        // An empty agentPath puts the endpoint directly after host and port.
        this(fileToUpload, hostname, port, "", fileTtl, secured);
    }

    public UploadFileLogic(File fileToUpload, String hostname, int port, String agentPath,
            long fileTtl, boolean secured) {
        this.fileToUpload = fileToUpload;
        this.hostname = hostname;
        this.port = port;
        this.fileTtl = fileTtl;
        this.secured = secured;
        this.agentPath = agentPath;
    }

    public String upload() throws IOException {
        String httpType = !secured ? "http" : "https";
        String strUrl = httpType + "://" + hostname + ":" + port + agentPath + "/remoting/fileUpload";
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(10000).build())
                .setConnectionManagerShared(false)
                .evictExpiredConnections()
                .setRetryHandler(new DefaultHttpRequestRetryHandler() {
                    @Override
                    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                        final boolean b = super.retryRequest(exception, executionCount, context);
                        log.warn(String.format("Attempting retry of HTTP upload (%s)", b));
                        return b;
                    }
                });

        // TLS uses the SSL context from GlobalTrustConf only when secured is set.
        if (secured) {
            httpClientBuilder.setSSLContext(GlobalTrustConf.instance().getSslContext());
        }

        AgentConnections.configureProxySettings(httpClientBuilder);

        FileBody fileData = new FileBody(fileToUpload, ContentType.DEFAULT_BINARY);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // STRICT mode with three parts: the file name, the TTL as a decimal string under timeout,
        // and the file as binary under fileData.
        builder.setMode(HttpMultipartMode.STRICT)
                .addPart("name", new StringBody(fileToUpload.getName(), ContentType.TEXT_PLAIN))
                .addPart("timeout", new StringBody(String.valueOf(fileTtl), ContentType.TEXT_PLAIN))
                .addPart("fileData", fileData);

        HttpEntity entity = builder.build();
        HttpPost request = new HttpPost(strUrl);
        request.setEntity(entity);
        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                HttpEntity resEntity = response.getEntity();
                if (response.getStatusLine().getStatusCode() == 200) {
                    String res = EntityUtils.toString(resEntity);
                    // The greedy .* strips everything up to the last colon on the line, so
                    // path:ids:abc gives abc; a reply with no colon comes back unchanged.
                    return res.replaceFirst(".*:", "");
                }
                // Any non-200 status throws with the body text, or (null) when there is no entity;
                // the catch below logs it and rethrows the same exception.
                throw new RuntimeException("Could not upload file: " + (resEntity == null ? "(null)" : EntityUtils.toString(resEntity, "UTF-8")));
            }
        }
        catch (Exception e) {
            log.error("file upload error", e);
            throw e;
        }
    }
}
