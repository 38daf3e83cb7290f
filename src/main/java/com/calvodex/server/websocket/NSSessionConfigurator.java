package com.calvodex.server.websocket;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class NSSessionConfigurator extends ServerEndpointConfig.Configurator {

    // Hands the HTTP session, where NSFilter marked the request, to NSEndPoint.open
    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        // getHttpSession gives null when the handshake belongs to no HTTP session
        config.getUserProperties().put("httpSession", request.getHttpSession());
    }
}
