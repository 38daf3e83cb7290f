/*
 * Runs a WebSocket relay between one server connection and many client connections, each client
 * keyed by the unique id in its path. open admits a connection only if NSFilter has marked its
 * HTTP session as valid, then stores it either as the single server session or in the client map,
 * replacing any older connection with the same identity. A message from the server is forwarded as
 * text to the client named in it, and a client message is handed to EEWSNotifier. All state is
 * static and shared by every connection, and clients are refused until a server connection has
 * opened.
 */
package com.calvodex.server.websocket;

import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/NSHandler/{uniqueid}/{isServer}", configurator = NSSessionConfigurator.class, encoders = {NSEncoder.class}, decoders = {NSDecoder.class})
public class NSEndPoint {

    // Maps each client's unique id to its open session; concurrent because callbacks for different
    // connections may run at the same time.
    private static final ConcurrentHashMap<String, Session> CLIENT_SESSIONS_MAP = new ConcurrentHashMap<>();
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();

    // Set when a server connection opens and cleared when it closes; open checks it before
    // accepting any client.
    private static boolean isServerInitialized = false;
    private static Session serverSession = null;

    @OnOpen
    public void open(Session session, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer, EndpointConfig config) throws Exception {
        // Relies on the endpoint configurator having stored the handshake's HTTP session under
        // "httpSession" in the user properties.
        HttpSession httpSession = (HttpSession) config.getUserProperties().get("httpSession");
        // NSFilter stores the flag as the string "true"; a missing attribute parses as false, so a
        // session that never passed the filter is rejected here.
        if (!Boolean.parseBoolean((String) httpSession.getAttribute("isValidWebsocketRequest"))) {
            throw new Exception("Unauthorized request. Hence dropping the request.");
        }
        // The role is taken from the session attribute set by NSFilter, not from the isServer path
        // parameter.
        boolean isServerRequest = Boolean.parseBoolean((String) httpSession.getAttribute("isServer"));
        // A new connection with the same identity replaces the existing one
        if (isServerRequest) {
            // Closes the previous server connection first so that only the newest one stays
            // registered.
            closeSession(serverSession);
            isServerInitialized = true;
            serverSession = session;
        }
        // A server request has already set the flag above, so this rejects only clients arriving
        // while no server is connected.
        if (!isServerInitialized) {
            throw new Exception("Central Not Initialized. Hence dropping probe request.");
        }
        LOGGER.log(Level.FINEST, "SESSIONID ************************************** {0}", session.getId());
        if (!isServerRequest) {
            // A reconnect with the same unique id closes the older client session before the map
            // entry is overwritten.
            closeSession(getClientSession(uniqueid));
            CLIENT_SESSIONS_MAP.put(uniqueid, session);
        }
    }

    @OnClose
    public void close(Session session, CloseReason closeReason, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer) {
        try {
            if (session != null) {
                // Uses the path parameter; when the server closes, client sessions already in the
                // map are kept, but new clients are refused until a server reconnects.
                if (isServer) {
                    serverSession = null;
                    isServerInitialized = false;
                } else {
                    removeClientSession(uniqueid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnError
    public void onError(Throwable error) {
        LOGGER.log(Level.INFO, "ServerEndpoint:: OnError ::", error);
    }

    @OnMessage
    public void handleMessage(Properties message, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer, Session session) {
        LOGGER.log(Level.INFO, "NS Received message is .... {0}", message);
        try {
            if (isServer) {
                // The server's own path id must pass the auth-key check, and the message needs
                // both "clientID" and "content"; a client id not found in the map is dropped
                // silently.
                if (NSAuthKeyGenerator.getInstance().isValidAuthKey(uniqueid) && message != null && message.getProperty("clientID") != null && message.getProperty("content") != null) {
                    Session clientSession = getClientSession(message.getProperty("clientID"));
                    if (clientSession != null) {
                        sendToClient(clientSession, message.getProperty("content"), message.getProperty("clientID"));
                    }
                } else {
                    LOGGER.log(Level.INFO, "ServerEndpoint:: handleMessage:: Invalid parameters.");
                }
            } else {
                if (EEFrameworkUtil.isUnifiedConsoleViewEnabledCentral()) {
                    HashMap<String, String> receivedMap = new HashMap<>();
                    // Copies the Properties entries into a String map through a raw cast before
                    // passing them on.
                    receivedMap.putAll((Map<? extends String, ? extends String>) (Map) message);
                    EEWSNotifier.getInstance().sendClientData(receivedMap);
                } else {
                    LOGGER.log(Level.INFO, "Data received from client, hence dropping the request.");
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ServerEndpoint:: handleMessage:: ", e);
        }
    }

    public static ConcurrentHashMap<String, Session> getAllClientSessions() {
        return CLIENT_SESSIONS_MAP;
    }

    public static Session getClientSession(String clientID) {
        return CLIENT_SESSIONS_MAP.get(clientID);
    }

    public static void removeClientSession(String clientID) {
        if (clientID == null) {
            return;
        }
        CLIENT_SESSIONS_MAP.remove(clientID);
    }

    // Reports only whether an entry exists in the map, not whether that session is still open.
    public static boolean isClientSessionAlive(String clientID) {
        return CLIENT_SESSIONS_MAP.containsKey(clientID);
    }

    // An IOException while sending removes the client from the map, so later lookups skip it; any
    // other failure is only logged.
    public static void sendToClient(Session session, String message, String clientID) {
        try {
            if (session != null) {
                session.getBasicRemote().sendText(message);
            }
        } catch (IOException ex) {
            removeClientSession(clientID);
            LOGGER.log(Level.INFO, "ServerEndpoint:: sendToClient:: ", ex);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ServerEndpoint:: sendToClient:: ", e);
        }
    }

    // Uses a normal-closure code with a reason naming the duplicate connection; close failures are
    // logged, so open carries on.
    private void closeSession(Session session) {
        if (session == null) {
            return;
        }
        try {
            session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "duplicate connection initiated"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ServerEndpoint:: Exception occurred while closing session :: " + session.getId(), ex);
        }
    }

}
