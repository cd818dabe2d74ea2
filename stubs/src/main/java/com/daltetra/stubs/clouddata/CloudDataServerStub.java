// Stand-in for the image-list download host (setting dku.fm.clouddata.baseurl), a host these machines lack.
// It serves the files of one folder (default: the repository's resources/, which holds <cloud>-instance-images.json)
// over HTTP GET on this machine. JDK only, run from source:
//   java stubs/src/main/java/com/daltetra/stubs/clouddata/CloudDataServerStub.java [port] [folder]
package com.daltetra.stubs.clouddata;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class CloudDataServerStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
        Path folder = Path.of(args.length > 1 ? args[1] : "resources").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
            System.out.println((found ? 200 : 404) + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        System.out.println("Image-list host stand-in serving " + folder + " on port " + server.getAddress().getPort());
    }
}
