// Stand-in for the portal's rr_notification.asp, which can't be had here: it answers each device
// with the notice kept for its id, else with "false".
package rrportal;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;

public class PortalStub {

    public static HttpServer start(Properties notices) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webportal/rr_notification.asp", exchange -> {
            String id = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("androidid=")) id = URLDecoder.decode(pair.substring(10), "UTF-8");
            }
            byte[] body = notices.getProperty(id, "false").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
