/*
 * Starts an embedded Tomcat with the web application and drives NSEndPoint through real WebSocket
 * clients. A central connects with the auth key read from NSAuthKey.txt, and clients (probe
 * regions and agent ids) connect by id under /NSHandler/{id}/{isCentral}. The tests check
 * handshake refusals, session replacement, message routing and forwarding to the notifier.
 * Endpoint sessions and the static RECEIVED and LOG lists persist across tests. The @Order(1) test
 * therefore runs before all unordered tests, while no central has connected yet.
 */
package com.calvodex.server.websocket;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.websocket.*;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.*;

// Deploys src/main/webapp and the compiled classes in an embedded Tomcat, as the container does
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NSEndPointTest {

    /**
     * Probe handshake headers: region R1 with key pk1, which matches probe.authkey.R1 as set in
     * deploy.
     */
    private static final String[] PROBE = {"RegionID", "R1", "AuthKey", "pk1"};
    /**
     * Copy-on-write lists, because container threads append while test threads read.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    private static Tomcat tomcat;
    private static String authKey;

    @BeforeAll
    static void deploy() throws Exception {
        // Set before start: 101 and 102 are the known agent ids, and pk1 is the key for region R1.
        System.setProperty("agent.devices", "101,102");
        System.setProperty("probe.authkey.R1", "pk1");
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 takes a free port; connect reads the port actually bound through getLocalPort.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        StandardContext context = (StandardContext) tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        WebResourceRoot resources = new StandardRoot(context);
        // Mounts the compiled classes as WEB-INF/classes, so the endpoint runs without a packaged
        // war.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        context.setResources(resources);
        // the test sees the same NSEndPoint class, and its sessions, as the web application
        context.setDelegate(true);
        tomcat.start();
        // central() later sends this key both as its path id and as its AuthKey header.
        authKey = Files.readString(Path.of(System.getProperty("catalina.base"), "NSAuthKey.txt"));
        // A root handler records every formatted message, with {0} parameters filled in, so tests
        // can match exact text such as "{cpu=2}".
        Logger.getLogger("").addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(new SimpleFormatter().formatMessage(record));
            }
        });
    }

    /**
     * path is "{id}/{true|false}", and headers are name/value pairs, for example "AuthKey", "pk1".
     */
    private static Session connect(String path, String... headers) throws Exception {
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> request) {
                // Steps by two over the pairs; an odd count would throw
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < headers.length; i += 2) {
                    request.put(headers[i], List.of(headers[i + 1]));
                }
            }
        }).build();
        return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig endpointConfig) {
                // Each message is prefixed with the path, so "hello probe" sent to R1 is stored as
                // "R1/false hello probe".
                session.addMessageHandler(String.class, message -> RECEIVED.add(path + " " + message));
            }
        }, config, URI.create("ws://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/NSHandler/" + path));
    }

    private static Session central() throws Exception {
        return connect(authKey + "/true", "AuthKey", authKey);
    }

    // Connects a client and waits until the endpoint holds its new session
    private static Session client(String id, String... headers) throws Exception {
        // Keeping the previous session lets the wait detect a reconnect under an id that is
        // already registered.
        Session before = NSEndPoint.getClientSession(id);
        Session client = connect(id + "/false", headers);
        await(() -> NSEndPoint.getClientSession(id) != null && NSEndPoint.getClientSession(id) != before);
        return client;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about 5 s), then fails if the condition still does
        // not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertRefused(int status, String path, String... headers) {
        // A refused handshake surfaces as a DeploymentException whose message holds the HTTP
        // status in brackets.
        DeploymentException e = assertThrows(DeploymentException.class, () -> connect(path, headers));
        assertTrue(e.getMessage().contains("[" + status + "]"), e.getMessage());
    }

    @Test
    void handshakeIsChecked() throws Exception {
        // An id containing a hyphen is expected to get 404, not 401.
        assertRefused(404, "a-b/true");
        // The RegionID header names a different region from the path.
        assertRefused(401, "R1/false", "RegionID", "R2", "AuthKey", "pk1");
        assertRefused(401, "R1/false", "RegionID", "R1", "AuthKey", "wrong");
        // A central handshake with the wrong key.
        assertRefused(401, "wrong/true", "AuthKey", "wrong");
        assertTrue(connect("R1/false", PROBE).isOpen());
    }

    @Test
    void unknownProbeRegionAndAgentInMspEditionAreRefused() throws Exception {
        assertRefused(401, "R9/false", "RegionID", "R9", "AuthKey", "pk1");
        // The finally block restores the flag so that other tests see the non-MSP setting.
        NmsUtil.isMSPEdition = true;
        try {
            // With the MSP edition flag set, a known agent id is refused.
            assertRefused(401, "101/false");
        } finally {
            NmsUtil.isMSPEdition = false;
        }
    }

    @Test
    void secondCentralReplacesFirst() throws Exception {
        Session first = central();
        Session second = central();
        // The second central connection causes the first one to be closed.
        await(() -> !first.isOpen());
        assertTrue(second.isOpen());
    }

    @Test
    @Order(1)
    void clientsAreDroppedBeforeCentralAndReplacedByTheirNextConnection() throws Exception {
        // No central has connected yet, so the endpoint closes this probe and keeps no session for
        // it.
        Session early = connect("R1/false", PROBE);
        await(() -> !early.isOpen());
        assertFalse(NSEndPoint.isClientSessionAlive("R1"));

        central();
        Session probe = client("R1", PROBE);
        client("101");
        assertTrue(probe.isOpen());

        // A second connection under R1 closes the older probe session and leaves the new one open.
        client("R1", PROBE);
        await(() -> !probe.isOpen());
        assertTrue(NSEndPoint.getClientSession("R1").isOpen());
    }

    @Test
    void centralMessageReachesOnlyTheNamedClient() throws Exception {
        Session central = central();
        client("R1", PROBE);
        client("102");
        RECEIVED.clear();
        // Only R1 and 102 should receive anything: "nobody" names no client, and the bare
        // "clientID=102" frame has no content.
        central.getBasicRemote().sendText("clientID=R1\ncontent=hello probe");
        central.getBasicRemote().sendText("clientID=nobody\ncontent=lost");
        central.getBasicRemote().sendText("clientID=102");
        central.getBasicRemote().sendText("clientID=102\ncontent=hello agent");
        await(() -> RECEIVED.size() >= 2);
        // An extra wait so that any late, unexpected delivery would still appear in the set.
        Thread.sleep(200);
        assertEquals(Set.of("R1/false hello probe", "102/false hello agent"), Set.copyOf(RECEIVED));
    }

    @Test
    void clientDataReachesNotifierOnlyWithUnifiedConsoleView() throws Exception {
        central();
        Session agent = client("101");
        // The setting is read again for each message, so switching it between sends changes how
        // each one is handled.
        System.setProperty("unified.console.view", "false");
        agent.getBasicRemote().sendText("cpu=1");
        await(() -> LOG.contains("Data received from client, hence dropping the request."));
        System.setProperty("unified.console.view", "true");
        agent.getBasicRemote().sendText("cpu=2");
        await(() -> LOG.contains("EEWSNotifier received client data {cpu=2}"));
        // The message sent while the view was off must never have reached the notifier.
        assertFalse(LOG.contains("EEWSNotifier received client data {cpu=1}"));
    }

    @Test
    void clientDisconnectRemovesIt() throws Exception {
        central();
        client("102").close();
        // Closing from the client side should remove the id from the endpoint.
        await(() -> !NSEndPoint.isClientSessionAlive("102"));
    }

    @Test
    void sendToClientReachesIt() throws Exception {
        central();
        client("101");
        // Sends raw text straight to the session registered for 101.
        NSEndPoint.sendToClient(NSEndPoint.getClientSession("101"), "ping", "101");
        await(() -> RECEIVED.contains("101/false ping"));
    }
}
