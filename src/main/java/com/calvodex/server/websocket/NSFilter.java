/*
 * Guards the /NSHandler WebSocket handshake before it reaches NSEndPoint. A request passes only if
 * its URI has the expected shape, its optional RegionID and IsServer headers agree with the URI,
 * and its credentials validate for the requested role. On success it writes the
 * "isValidWebsocketRequest" and "isServer" session attributes that NSEndPoint.open reads, then
 * continues the chain; otherwise it answers 404 or 401.
 */
package com.calvodex.server.websocket;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NSFilter implements Filter {

    private static final Logger LOGGER = NSLogger.getInstance().getLogger();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Creates the NSAuthKeyGenerator singleton when the filter starts, before any request
        // needs it.
        NSAuthKeyGenerator.getInstance();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Expected URI: /NSHandler/{uniqueid}/{true|false}
        Pattern p = Pattern.compile("\\/NSHandler\\/([\\p{L}\\p{N}_\\s]+)\\/(true|false)");
        // matches() must cover the whole request URI, including any context path;
        // "/NSHandler/42/false" gives id "42" and role "false".
        Matcher m = p.matcher(httpRequest.getRequestURI());
        if (!m.matches()) {
            LOGGER.log(Level.INFO, "NSFilter : requestURI pattern mismatches");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND, NmsUtil.GetString("webclient.map.errormessage.pathnotfound"));
            return;
        }

        String isServerHeader = httpRequest.getHeader("IsServer");
        String regionIDHeader = httpRequest.getHeader("RegionID");
        String uniqueid = m.group(1);

        String authKey = httpRequest.getHeader("AuthKey");

        // Each header is compared only when present; for example RegionID "7" on a URI with id
        // "42" gets 401.
        if ((regionIDHeader != null && !regionIDHeader.equals(uniqueid)) || (isServerHeader != null && !isServerHeader.equals(m.group(2)))) {
            LOGGER.log(Level.INFO, "NSFilter : RegionID or IsServer header mismatches with requestURI :: " + httpRequest.getRequestURI());
            LOGGER.log(Level.INFO, "NSFilter : IsServer ::" + isServerHeader);
            LOGGER.log(Level.INFO, "NSFilter : RegionID ::" + regionIDHeader);
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, NmsUtil.GetString("jsp.commonstr.Unauthorized"));
            return;
        }

        boolean isServer = Boolean.parseBoolean(m.group(2));
        // A client passes as a known agent device or with a probe key checked against the RegionID
        // header, which may be null; a server needs a key accepted by NSAuthKeyGenerator.
        boolean isValidAuthKey = !isServer ? (isValidAgentDevice(uniqueid) || isValidProbeAuthKey(regionIDHeader, authKey)) : isValidServerAuthKey(authKey);
        LOGGER.log(Level.INFO, "NSFilter : isValidAuthKey :: " + isValidAuthKey);
        LOGGER.log(Level.INFO, "NSFilter : regionID :: " + uniqueid);
        LOGGER.log(Level.INFO, "NSFilter : isServer :: " + isServer);
        if (isValidAuthKey) {
            // Both values are stored as strings, which NSEndPoint.open parses back with
            // Boolean.parseBoolean.
            httpRequest.getSession().setAttribute("isValidWebsocketRequest", "true");
            httpRequest.getSession().setAttribute("isServer", String.valueOf(isServer));
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, NmsUtil.GetString("jsp.commonstr.Unauthorized"));
        }
    }

    @Override
    public void destroy() {

    }

    private boolean isValidAgentDevice(String uniqueid) {
        // Agent devices are accepted only outside the MSP edition and only for ids made entirely
        // of digits.
        return !NmsUtil.isMSPEdition && uniqueid.matches("^[\\d]+$") && AgentUtil.isAgentDevice(uniqueid);
    }

    private boolean isValidProbeAuthKey(String regionId, String authKey) {
        Boolean isValidProbeAuthKey = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionId, authKey);
        // A null result from the probe handler counts as not valid.
        return isValidProbeAuthKey != null ? isValidProbeAuthKey : false;
    }

    private boolean isValidServerAuthKey(String authKey) {
        return NSAuthKeyGenerator.getInstance().isValidAuthKey(authKey);
    }

}
