/*
 * Turns an outgoing Properties map back into properties-file text with store, the reverse of
 * NSDecoder, and wraps an IOException in an EncodeException.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class NSEncoder implements Encoder.Text<Properties> {

    @Override
    public String encode(Properties message) throws EncodeException {
        StringWriter text = new StringWriter();
        try {
            // With a null comment, store still writes its "#" date line before the entries, so the
            // text never starts with a key.
            message.store(text, null);
        } catch (IOException e) {
            throw new EncodeException(message, "Not a Properties object", e);
        }
        return text.toString();
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
