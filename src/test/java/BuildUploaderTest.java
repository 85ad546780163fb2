/*
 * Tests BuildUploader.main, which takes a Base64-encoded key and upload URL, against build/libs.
 * The first test runs a local server that echoes each request back. It captures stdout and expects
 * the multipart request body to appear there, carrying the key and app-all.jar rather than
 * app.jar. The second test checks the input errors: bad Base64, a missing folder and a missing fat
 * jar.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class BuildUploaderTest {

    /**
     * The path is relative to the working directory, and both tests create or empty it.
     */
    private static final File LIBS = new File("build/libs");

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void uploadsFatJarWithKey() throws Exception {
        LIBS.mkdirs();
        Files.writeString(new File(LIBS, "app.jar").toPath(), "thin");
        // The NUL byte checks that the jar's bytes reach the server unchanged.
        Files.writeString(new File(LIBS, "app-all.jar").toPath(), "fat\0jar");
        // The upload server's stand-in replies with the request body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 gets a free port, and echoing the body makes main's printed reply the request it
        // sent.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed));
        BuildUploader.main(new String[] {b64("s3cret"), b64("http://127.0.0.1:" + server.getAddress().getPort())});
        System.setOut(out);
        server.stop(0);
        String reply = printed.toString();
        // Multipart framing puts a blank line (CRLF CRLF) before each part's value and a CRLF
        // after it.
        assertTrue(reply, reply.contains("name=\"key\"\r\n\r\ns3cret\r\n")
                && reply.contains("filename=\"app-all.jar\"") && reply.contains("\r\n\r\nfat\0jar\r\n"));
    }

    private static Exception fails(String... args) {
        return assertThrows(Exception.class, () -> BuildUploader.main(args));
    }

    @Test
    public void stopsOnBadInput() {
        String[] args = {b64("k"), b64("http://127.0.0.1:1")};
        assertTrue(fails("k") instanceof IllegalArgumentException);
        // File.delete cannot remove a non-empty directory, so the files go first.
        if (LIBS.exists())
            for (File file : LIBS.listFiles())
                file.delete();
        LIBS.delete();
        assertEquals("Build folder not found.", fails(args).getMessage());
        LIBS.mkdirs();
        assertEquals("FatJar not found.", fails(args).getMessage());
        // "%" lies outside the Base64 alphabet, as the lone "k" above is too short to decode.
        assertTrue(fails("%", "%") instanceof IllegalArgumentException);
    }
}
