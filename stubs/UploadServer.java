// A stand-in for the upload server that BuildUploader posts to: java stubs/UploadServer.java PORT KEY DIR
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

import com.sun.net.httpserver.HttpServer;

public class UploadServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            // Latin-1 keeps each byte as one char, so the jar comes through whole.
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            String delimiter = body.substring(0, body.indexOf("\r\n")); // "--" and the boundary
            Matcher m = Pattern.compile("(?s)name=\"(\\w+)\"(?:; filename=\"(.*?)\")?.*?\r\n\r\n(.*?)\r\n"
                    + Pattern.quote(delimiter)).matcher(body);
            Map<String, MatchResult> parts = new HashMap<>();
            while (m.find())
                parts.put(m.group(1), m.toMatchResult());
            MatchResult key = parts.get("key"), file = parts.get("fileToUpload");
            boolean keyOk = key != null && key.group(3).equals(args[1]);
            String reply = !keyOk ? "Refused: wrong key" : file == null ? "No file to upload"
                    : "Stored " + file.group(2) + " (" + file.group(3).length() + " bytes)";
            if (keyOk && file != null)
                Files.write(Path.of(args[2], file.group(2)), file.group(3).getBytes(ISO_8859_1));
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes(ISO_8859_1));
            exchange.close();
        });
        server.start();
    }
}
