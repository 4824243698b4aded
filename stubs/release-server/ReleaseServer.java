// Stand-in for the JetWhale release download server, https://jetwhale.example/releases/download/.
// It serves <releases>/<version>.jar for every <version>/jetwhale-host-<version>-<os-arch>.jar
// (GET and HEAD, with an ETag of the bytes), 404 for anything else, over HTTPS on 127.0.0.1:443
// with a self-signed certificate for jetwhale.example that keytool makes into <releases>/server.p12.
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ReleaseServer {
    static final String PASSWORD = "jetwhale";
    private static final Pattern RELEASE = Pattern.compile("/releases/download/([^/]+)/jetwhale-host-\\1-[a-z]+-[a-z0-9]+\\.jar");

    public static HttpsServer start(Path releases) throws Exception {
        Path keystore = releases.resolve("server.p12");
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "jetwhale", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=jetwhale.example",
                "-ext", "SAN=dns:jetwhale.example", "-keystore", keystore.toString(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            System.out.println("release server: " + method + " " + exchange.getRequestURI());
            Matcher release = RELEASE.matcher(exchange.getRequestURI().getPath());
            Path jar = release.matches() ? releases.resolve(release.group(1) + ".jar") : null;
            if (jar == null || !Files.isRegularFile(jar) || !(method.equals("GET") || method.equals("HEAD"))) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(jar);
                exchange.getResponseHeaders().set("ETag", '"' + sha256(bytes) + '"');
                exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : bytes.length);
                exchange.getResponseBody().write(method.equals("HEAD") ? new byte[0] : bytes);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String sha256(byte[] bytes) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: ReleaseServer <releases folder>; the folder holds one <version>.jar per release. */
    public static void main(String[] args) throws Exception {
        Path releases = Path.of(args[0]).toAbsolutePath();
        start(releases);
        System.out.println("Serving " + releases + " as https://jetwhale.example/releases/download/; run builds with"
            + " JAVA_OPTS=\"-Djdk.net.hosts.file=<this repository>/stubs/release-server/hosts"
            + " -Djavax.net.ssl.trustStore=" + releases.resolve("server.p12") + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + "\"");
    }
}
