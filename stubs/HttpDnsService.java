/*
 * Stand-in for the HTTPDNS service that HttpDnsResolver asks: answers GET /resolve?host=NAME with
 * {"ips": [...], "ttl": seconds}. The IPs come from a hosts file, re-read on each query (lines
 * "NAME IP [IP...]"), and else from this machine's resolver (its IPv4 addresses).
 * Run: java stubs/HttpDnsService.java HOSTS_FILE [PORT [TTL]]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpDnsService {

    public static HttpServer start(Path hostsFile, int port, int ttl) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resolve", exchange -> {
            String host = exchange.getRequestURI().getQuery().replaceFirst("^host=", "");
            StringBuilder ips = new StringBuilder();
            for (String ip : lookUp(hostsFile, host)) {
                ips.append(ips.length() == 0 ? "\"" : ",\"").append(ip).append('"');
            }
            byte[] body = ("{\"ips\":[" + ips + "],\"ttl\":" + ttl + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static List<String> lookUp(Path hostsFile, String host) throws IOException {
        for (String line : Files.readAllLines(hostsFile)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 1 && fields[0].equalsIgnoreCase(host)) {
                return Arrays.asList(fields).subList(1, fields.length);
            }
        }
        List<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    ips.add(address.getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            // Not known here either: an empty answer
        }
        return ips;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8053;
        start(Paths.get(args[0]), port, args.length > 2 ? Integer.parseInt(args[2]) : 60);
        System.out.println("HTTPDNS stand-in on 127.0.0.1:" + port + ", hosts from " + args[0]);
    }
}
