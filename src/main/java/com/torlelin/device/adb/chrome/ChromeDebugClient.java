package com.torlelin.device.adb.chrome;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class ChromeDebugClient {

    /**
     * Each Runtime.evaluate takes its own id, counting up from MSG_ID in steps of 10 (14, 24, ...),
     * and only the reply with the id awaited now is taken as its result, so a late reply to an
     * earlier evaluation never ends a later wait. The ids 2 and 5 to 8 used elsewhere differ from
     * all of them, so those replies never end a script wait.
     */
    public static int MSG_ID = 4;

    private AtomicInteger jsMessageId = new AtomicInteger(MSG_ID);

    private AtomicReference<Tab> activeTab = new AtomicReference<>(null);

    private AtomicReference<Tab> currentTab = new AtomicReference<>(null);

    private int port = 9222;

    private String host = "localhost";

    private SocketChannelFactory socketFactory;

    private ExperiWebSocketClient ws = null;

    private CloseableHttpClient httpclient = null;

    private AtomicBoolean pageLoaded = new AtomicBoolean(false);

    private AtomicBoolean jsEnded = new AtomicBoolean(false);

    private Message jsResponse = null;

    private long timeout = 5000;

    private static Logger _log = Logger.getLogger(ChromeDebugClient.class);

    private AtomicBoolean activeTabMode = new AtomicBoolean(true);

    private AtomicBoolean pageLoadingMode = new AtomicBoolean(false);

    private static final String SERVICE_WORKER_TAB = "service_worker";

    @Deprecated
    public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory) throws Exception {
        this(host, port, socketFactory, 5000L);
    }

    /**
     * Creates chrome client automation for given host and port and client
     * factory interface that provides socket channel
     *
     * @param host          - chrome automation interface host address, can be supplied
     *                      as localhost
     * @param port          - chrome automation port. Chrome also should be started with
     *                      --remote-debugging-port flag to work.
     * @param socketFactory - socket factory interface that allows the client
     *                      socket to connect chrome over adb channel
     * @param timeout       - time to wait for the browser tabs and the active tab
     * @throws Exception
     */
    public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory, long timeout) throws Exception {
        this.port = port;
        this.host = host;
        this.socketFactory = socketFactory;
        this.timeout = timeout;
        initActiveTab(timeout);
    }

    private Tab getActiveTab() throws Exception {
        // Stage 1: check whether the current tab is still active

        if (!isCurrentTabActive(timeout)) {

            // Stage 2: detect active tab

            initActiveTab(timeout);
        }
        return activeTab.get();
    }

    /**
     * Retries getTabs every 350 ms until the timeout and throws if no tab list arrives. It then
     * scans tabs from last to first, skipping service workers. The first tab whose document is not
     * hidden becomes both the active and the current tab, and its socket replaces ws.
     */
    private void initActiveTab(long timeout) throws InterruptedException {
        Tab[] tabs = null;
        long start = System.currentTimeMillis();
        while (true) {
            try {
                tabs = getTabs();
            } catch (Exception e) {
                Thread.sleep(350);
                if (System.currentTimeMillis() - start > timeout) {
                    _log.error("failed to get tabs", e);
                    if ((tabs == null) || (tabs.length == 0)) {
                        throw new RuntimeException("failed to get tabs from browser");
                    } else {
                        break;
                    }
                }
                continue;
            }
            break;
        }

        // The timer is restarted here, so the logged duration covers only the tab scan, not
        // fetching the list.
        start = System.currentTimeMillis();

        ExperiWebSocketClient wsTemp = ws;
        int i = tabs.length;
        do {
            i--;

            if (SERVICE_WORKER_TAB.equals(tabs[i].getType())) {
                _log.debug("Current tab is a service worker tab, will skip this tab.");
                continue;
            }

            // Looking for a valid, active tab
            try {
                wsTemp = initTab(tabs[i]);
            } catch (Exception e) {
                _log.error("failed to init chrome tab " + i, e);
                continue;
            }
            if (isTabActive(timeout, wsTemp)) {
                registerNewWebsocketClient(wsTemp);
                activeTab.set(tabs[i]);
                currentTab.set(tabs[i]);
                activeTabMode.set(true);
                break;
            } else if (wsTemp != null && !wsTemp.equals(ws)) {
                wsTemp.close();

                // Waiting a bit till the socket is actually closed

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

        } while (i > 0);

        pageLoadingMode.set(false);
        if (activeTab.get() != null) {
            // i + 1 is the tab's 1-based position in the list returned by /json.
            _log.debug("Tab (" + (i + 1) + ") with id = " + activeTab.get().getId() +
                    " is active. Action took: " + (System.currentTimeMillis() - start) + "ms");
        } else {
            // Throws only when no socket exists yet in active-tab mode. Otherwise the existing ws
            // and tab are kept.
            if (activeTabMode.get() && ws == null) {
                _log.error("Could not detect active tab in browser");
                throw new RuntimeException("Could not detect the active tab in browser given this page loading " +
                        "timeout = " + timeout);
            }
        }
    }

    /**
     * Domains are disabled on the old socket before it closes and enabled on the new one. This way
     * only the registered socket delivers page and runtime events. Passing the current ws does
     * nothing.
     */
    private void registerNewWebsocketClient(ExperiWebSocketClient newWS) {
        if (ws != null) {
            if (ws.equals(newWS)) { // no operation needed
                return;
            }

            unregisterPageListener();

            ws.close();
            try {
                // Let's wait before the socket is closed
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        ws = newWS;
        registerPageListener();
    }

    public int getPort() {
        return port;
    }

    public boolean isCurrentTabActive(long timeout) {
        return isTabActive(timeout, ws);
    }

    /**
     * Evaluates document.hidden on the given socket, and the tab counts as active only when the
     * value is "false". This shares jsEnded and jsResponse with executeJavaScript, so the two must
     * not run at once. Returns false on a null socket, a timeout or a closed connection.
     */
    private boolean isTabActive(long timeout, ExperiWebSocketClient wsTemp) {
        try {
            if (wsTemp == null) {
                return false;
            }
            Message message = new Message();
            message.setId(jsMessageId.addAndGet(10));
            message.setMethod("Runtime.evaluate");
            message.addParams("expression", "result = document.hidden || document.webkitHidden");
            Gson gson = new Gson();
            // Cleared before sending so that an earlier reply cannot end this wait.
            jsEnded.set(false);
            wsTemp.send(gson.toJson(message));
            long startTime = System.currentTimeMillis();
            while (!jsEnded.get()) {
                if ((System.currentTimeMillis() - startTime) > timeout) {
                    _log.warn("The operation was timed-out after " +
                            (System.currentTimeMillis() - startTime) + "ms");
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            String result = jsResponse.result.result.value;
            return (result != null) && (result.equalsIgnoreCase("false"));
        } catch (WebsocketNotConnectedException wsnce) {
            return false; // Returns false in case the web socket connection is not available
        } catch (Exception wsExc) {
            _log.error("Failed to check whether current tab is active ", wsExc);
        }

        return false;
    }

    /**
     * Navigates to an {@code url} (e.g.,http://microsoft.com) in the active
     * tab
     *
     * @param url - address to navigate
     */
    public void navigate(String url) {
        // Stage 1: set current tab
        initActiveTabIfNeeded();

        // Stage 2: navigate
        Message message = new Message();
        // Id 2 differs from every evaluation id, so the navigate reply is not mistaken for a script
        // result.
        message.setId(2);
        message.setMethod("Page.navigate");
        message.addParams("url", url);
        Gson gson = new Gson();

        // Both flags are set before sending, so waitForPageToLoad waits for this navigation and
        // ignores load events from earlier pages.
        pageLoadingMode.set(true);
        pageLoaded.set(false);
        ws.send(gson.toJson(message));
    }

    /**
     * Executes JavaScript in current tab and on current opened page
     *
     * @param script - JavaScript code to execute on opened page
     * @return - returns String representation of the JavaScript return value,
     * or null if the timeout expired
     **/
    public String executeJavaScript(String script, long timeout) {
        // After switchToTab picks a hidden tab, activeTabMode is false. The chosen socket is then
        // kept instead of re-detecting the visible tab.
        if (ws == null || activeTabMode.get()) {
            // Stage 1: initialize active tab if no tab has been selected
            initActiveTabIfNeeded();
        }

        // Stage 2: execute JavaScript
        Message message = new Message();
        message.setId(jsMessageId.addAndGet(10));
        message.setMethod("Runtime.evaluate");
        message.addParams("expression", script);
        Gson gson = new Gson();
        // Reset before sending so that a reply to an earlier call cannot end this wait.
        jsEnded.set(false);
        ws.send(gson.toJson(message));
        long startTime = System.currentTimeMillis();
        while (!jsEnded.get()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            if ((System.currentTimeMillis() - startTime) > timeout) {
                // A reply arriving after this point carries an id no longer awaited once the
                // next evaluation is sent, and is ignored.
                return null;
            }
        }
        return jsResponse.result.result.value;
    }

    /**
     * @return active tab's id
     */
    public String getActiveTabId() {
        try {
            return getActiveTab().getId();
        } catch (Exception ex) {
            _log.error("Cannot get active tab", ex);
            // An empty string, not null, signals failure.
            return "";
        }
    }

    /**
     * Returns the list of opened tab ids
     *
     * @return - Returns a list of opened tabs's id
     */
    public List<String> getTabIdList() {
        Tab[] tArray;
        try {
            tArray = getTabs();
            List<String> list = new ArrayList<String>(tArray.length);
            for (Tab tab : tArray) {
                list.add(tab.getId());
            }
            return list;
        } catch (Exception ex) {
            _log.error("Cannot get tab list", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Switches to the tab using the given id
     *
     * @param Id - id of the tab we want to switch
     * @return returns whether the operation was successful or not.
     */
    public boolean switchToTab(String Id) {
        // Stage 1: Get the id's corresponding tab
        try {
            Tab[] tArray = getTabs();
            for (Tab tab : tArray) {
                if (tab.getId().equals(Id)) {
                    // Stage 2: Init selected tab
                    ExperiWebSocketClient wsTemp = initTab(tab);

                    // Stage 3: set this tab as current tab
                    if (isTabActive(timeout, wsTemp)) {
                        activeTab.set(tab);
                        activeTabMode.set(true);
                    } else {
                        activeTabMode.set(false);
                    }

                    registerNewWebsocketClient(wsTemp);
                    currentTab.set(tab);
                    return true;
                }
            }
            _log.error("Wrong tab Id: " + Id + ". Not currently found in open tabs.");
            return false;
        } catch (IOException e) {
            _log.error("Could not get tabs list", e);
        } catch (Exception e) {
            _log.error("Failed to initTab", e);
        }
        return false;
    }

    private void initActiveTabIfNeeded() {
        if (!isCurrentTabActive(timeout)) {
            try {
                // Re-initializing current page
                initActiveTab(2 * timeout);
            } catch (Exception e) {
                _log.warn("Failed to re-init page on current tab");
            }
        }
    }

    /**
     * Blocks until page is loaded
     *
     * @param timeout - timeout to wait for the page to load
     */
    public boolean waitForPageToLoad(long timeout) {
        // Returns true at once when no navigate is pending. Only initActiveTab clears
        // pageLoadingMode.
        if (!pageLoadingMode.get()) {
            return true;
        }
        long startTime = System.currentTimeMillis();

        while (!pageLoaded.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            long curTime = System.currentTimeMillis();
            if ((curTime - startTime) > timeout) {
                // Logs epoch seconds, not the elapsed time.
                _log.warn("Page loading was timedout at " + (System.currentTimeMillis() / 1000) + "s");
                return false;
            }
        }
        return true;
    }

    /**
     * Closes WebSocket and Http connections with Chrome debug port
     */
    public void close() {
        _log.info("Closing all chrome connections");
        if (ws != null) {

            unregisterPageListener();

            ws.close();
        }
        if (httpclient != null) {
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The next call then re-detects the active tab instead of keeping a tab chosen by
        // switchToTab.
        activeTabMode.set(true); // Reset active mode
    }

    /**
     * Lets the HTTP client reach the debug port through the SocketChannelFactory instead of a
     * direct connect.
     */
    private static class HttpClientDelegateSocketFactory implements
            ConnectionSocketFactory {

        private SocketChannelFactory socketFactory;

        public HttpClientDelegateSocketFactory(
                SocketChannelFactory socketFactory) {
            this.socketFactory = socketFactory;
        }

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket,
                                    HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context)
                throws IOException {
            Socket sock;
            if (socket != null) {
                sock = socket;
            } else {
                sock = createSocket(context);
            }
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                // On failure the socket is closed before the exception is rethrown, so it does not
                // stay open.
                socketFactory.connectSocket(sock, remoteAddress.getAddress(),
                        remoteAddress.getPort(), connectTimeout);
            } catch (IOException ex) {
                try {
                    sock.close();
                } catch (IOException e) {
                }
                throw ex;
            }
            return sock;
        }
    }

    /**
     * Reuses ws when the tab matches the current tab. Otherwise it opens a new socket to the tab's
     * webSocketDebuggerUrl and blocks until the handshake finishes. Callers own the returned
     * socket and must close it if it is not registered.
     */
    private ExperiWebSocketClient initTab(Tab usedTab) throws Exception {
        if (usedTab == null) {
            throw new RuntimeException("Invalid tab");
        }

        if ((currentTab.get() != null) && (ws != null) &&
                (usedTab.getId().equals(currentTab.get().getId()))) {
            // Tab has been already been initialized
            _log.debug("Tab has already been initialized");
            return ws;
        } else {
            String wsUrl = usedTab.webSocketDebuggerUrl;
            if (wsUrl == null) {
                throw new RuntimeException("Failed to receive data from current tab. Current tab might not be in focus");
            }

            ExperiWebSocketClient wsTemp = new ExperiWebSocketClient(new URI(wsUrl), new Draft_17(),
                    socketFactory) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    // nothing to do
                }

                @Override
                public void onMessage(String message) {
                    Gson gson = new Gson();
                    try {
                        Message els = gson.fromJson(message, Message.class);
                        // Any Page.frameStoppedLoading event marks the page loaded. Such events
                        // arrive only after Page.enable was sent on this socket.
                        if ((els.method != null)
                                && (els.method.contains("Page.frameStoppedLoading"))) {
                            _log.trace("Page was loaded at  " + (System.currentTimeMillis() / 1000) + "s");
                            pageLoaded.set(true);
                        }
                        if (els.id == jsMessageId.get()) {
                            jsResponse = els;
                            jsEnded.set(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // nothing to do
                }

                @Override
                public void onError(Exception ex) {
                    System.out.println("Exception occured ...\n" + ex + "\n");
                    ex.printStackTrace();
                }

            };
            wsTemp.connectBlocking();
            return wsTemp;
        }
    }

    /*
     * Helper method to get list of currently opened tabs
     */
    private Tab[] getTabs() throws IOException,
            ClientProtocolException {
        // Builds a new client on every call and stores it in httpclient, closing the previous one
        // first, so close() closes the one left. Only the "http" scheme is registered.
        HttpClientDelegateSocketFactory item = new HttpClientDelegateSocketFactory(socketFactory);
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", item)
                .build();
        HttpClientConnectionManager manager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
        if (httpclient != null) {
            httpclient.close();
        }
        httpclient = HttpClients.custom().setConnectionManager(manager)
                .build();
        // The /json endpoint of the remote debugging port lists the open targets.
        HttpGet httpGet = new HttpGet("http://" + host + ":" + port + "/json");
        CloseableHttpResponse response1 = httpclient.execute(httpGet);
        System.out.println(response1.getStatusLine());
        HttpEntity entity1 = response1.getEntity();
        StringWriter writer = new StringWriter();
        IOUtils.copy(entity1.getContent(), writer, "UTF8");
        response1.close();
        Tab[] tabs = Tab.provide(writer.toString());
        return tabs;
    }

    /**
     * Page.enable is what makes Page.frameStoppedLoading events arrive for waitForPageToLoad. The
     * ids 5 to 8 must stay distinct from the evaluation ids.
     */
    private void registerPageListener() {
        ws.send("{\"id\": 5, \"method\": \"Page.enable\"}");
        ws.send("{\"id\": 6, \"method\": \"Runtime.enable\"}");
        ws.send("{\"id\": 7, \"method\": \"Console.enable\"}");
        ws.send("{\"id\": 8, \"method\": \"Debugger.enable\"}");
    }

    /**
     * Mirrors registerPageListener with the same ids.
     */
    private void unregisterPageListener() {
        // in case this method is called before socket is open - keep the exception swallowed
        try {
            ws.send("{\"id\": 5, \"method\": \"Page.disable\"}");
            ws.send("{\"id\": 6, \"method\": \"Runtime.disable\"}");
            ws.send("{\"id\": 7, \"method\": \"Console.disable\"}");
            ws.send("{\"id\": 8, \"method\": \"Debugger.disable\"}");
        } catch (Exception e) {
        }
    }
}
