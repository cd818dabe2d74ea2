// Stand-in for the licence server (setting dku.license.serverURL), a host these machines lack.
// It refuses every request: no licence is ever handed out. JDK only, run from source:
//   java stubs/src/main/java/com/daltetra/stubs/licenseserver/LicenseServerStub.java [port]
package com.daltetra.stubs.licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"errorType\":\"LicenseRequestRefused\",\"message\":\"License request refused by the license server\","
                    + "\"detailedMessage\":\"License request refused by the license server\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
            System.out.println("Refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        System.out.println("License server stand-in listening on port " + server.getAddress().getPort());
    }
}
