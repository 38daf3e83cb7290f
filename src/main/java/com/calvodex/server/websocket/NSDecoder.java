/*
 * Turns each incoming WebSocket text frame into a Properties map by parsing it as properties-file
 * text. Any IOException or IllegalArgumentException that Properties.load throws is rethrown as a
 * DecodeException that carries the original text.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

public class NSDecoder implements Decoder.Text<Properties> {

    @Override
    public Properties decode(String text) throws DecodeException {
        Properties message = new Properties();
        try {
            message.load(new StringReader(text));
        } catch (IOException | IllegalArgumentException e) {
            throw new DecodeException(text, "Not a Properties text", e);
        }
        return message;
    }

    @Override
    public boolean willDecode(String text) {
        // Every non-null frame is passed to decode, so unparsable text ends in a DecodeException
        // rather than being skipped.
        return text != null;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
