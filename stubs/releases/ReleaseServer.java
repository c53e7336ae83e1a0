// Stand-in for the release server behind https://releases.example, which can't be had here: it
// publishes one APK on 127.0.0.1, /version.json describing it and /<file name> serving it, and
// points this JVM's https://releases.example/... at itself, so the app's UPDATE_BASE stays.
package releases;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class ReleaseServer {
  static {
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          if (!"releases.example".equals(url.getHost())) throw new IOException("only releases.example is served here");
          return new URL("http", "127.0.0.1", Integer.getInteger("releases.port"), url.getFile()).openConnection();
        }
      });
    } catch (Error factoryAlreadySet) {
      // Another class loader of this JVM set it; it reads the same releases.port.
    }
  }

  final HttpServer server;

  ReleaseServer(HttpServer server) { this.server = server; }

  public static ReleaseServer start(File apk, int versionCode, String versionName) throws Exception {
    byte[] bytes = Files.readAllBytes(apk.toPath());
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    byte[] manifest = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\",\"url\":\"https://releases.example/" + apk.getName()
        + "\",\"sha256\":\"" + sha + "\",\"size\":" + bytes.length + "}").getBytes("UTF-8");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = path.equals("/version.json") ? manifest : path.equals("/" + apk.getName()) ? bytes : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.setProperty("releases.port", String.valueOf(server.getAddress().getPort()));
    return new ReleaseServer(server);
  }

  public void stop() { server.stop(0); }
}
