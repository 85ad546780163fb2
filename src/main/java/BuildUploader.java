/*
 * Uploads a built fat jar to a server named on the command line. main decodes two Base64 arguments
 * into a key and a URL, finds the jar under ./build/libs, and passes everything to uploadFile,
 * which sends one multipart POST and prints the reply.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class BuildUploader {

    public static void main(String[] args) throws Exception {

        // Both arguments are Base64 text: the first decodes to the key, the second to the upload
        // URL.
        if (args.length != 2)
            throw new IllegalArgumentException("Expected 2 inputs, got " + args.length);

        File dirToUploadJar = new File("./build/libs");

        // The path is relative to the working directory, so a run from elsewhere stops here, as
        // does a plain file named libs.
        if (!dirToUploadJar.exists() || dirToUploadJar.isFile())
            throw new IllegalStateException("Build folder not found.");

        String serverKey = decode(args[0]); // Decode key
        String uploadUrl = decode(args[1]);

        // Takes the first name ending in -all.jar in whatever order listFiles returns, so with
        // several matches the choice is not fixed.
        File jarToUpload = Arrays.stream(dirToUploadJar.listFiles())
                .filter(file -> file.getName().endsWith("-all.jar"))
                .findFirst().orElseThrow(() -> new IllegalStateException("FatJar not found."));

        uploadFile(
                new URI(uploadUrl),
                jarToUpload,
                ContentType.create("application/java-archive"),
                serverKey
        );

    }

    private static String decode(String string) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException, and the decoded bytes
        // are read as UTF-8.
        return new String(Base64.getDecoder().decode(string.getBytes()), Charset.forName("UTF-8"));
    }

    private static void uploadFile(URI url, File file, ContentType contentType, String key) throws IOException {

        try(CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {


            HttpPost uploadFile = new HttpPost(url);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Attach the key and the jar to the POST:
            builder.addTextBody("key", key);

            builder.addPart("fileToUpload", new FileBody(file, contentType, file.getName()));

            uploadFile.setEntity(builder.build());

            try (CloseableHttpResponse response = httpClient.execute(uploadFile)) {

                // The whole body is read into a string while the response is still open, since
                // try-with-resources closes it right after.
                System.out.println(EntityUtils.toString(response.getEntity()));
            }

        }

    }
}
