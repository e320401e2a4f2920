package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Stand-in for the vendor's content server, on loopback only.
 * GET serves the files under a folder with ETag, Last-Modified and Date headers, 304 on a
 * matching If-None-Match, 404 when missing. POST keeps each body it receives in a file of
 * the inbox folder (its headers beside it, in .headers) and answers with the served file at
 * that path when there is one, else {}.
 *
 *   java stubs/server/contentserver/ContentServer.java <folder> <port> [inbox]
 */
public class ContentServer {

  public final File root;
  public final File inbox;
  private final HttpServer server;
  private int received = 0;

  public ContentServer(File root, File inbox, int port) throws IOException {
    this.root = root;
    this.inbox = inbox;
    inbox.mkdirs();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static String httpDate(long t) {
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(t));
  }

  private void handle(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath();
      File f = new File(root, path).getCanonicalFile();
      boolean served = f.isFile() && f.getPath().startsWith(root.getCanonicalPath() + File.separator);
      x.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));

      if (x.getRequestMethod().equals("POST")) {
        byte[] body = readAll(x.getRequestBody());
        synchronized (this) {
          String name = (++received) + "-" + path.replaceAll("[^A-Za-z0-9._-]", "_");
          Files.write(new File(inbox, name).toPath(), body);
          StringBuilder headers = new StringBuilder();
          x.getRequestHeaders().forEach((k, v) -> headers.append(k).append(": ").append(String.join(",", v)).append("\n"));
          Files.write(new File(inbox, name + ".headers").toPath(), headers.toString().getBytes("UTF-8"));
        }
        send(x, 200, served ? Files.readAllBytes(f.toPath()) : "{}".getBytes("UTF-8"));
        return;
      }
      if (! served) {
        send(x, 404, "not found".getBytes("UTF-8"));
        return;
      }
      byte[] data = Files.readAllBytes(f.toPath());
      CRC32 crc = new CRC32();
      crc.update(data);
      String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + data.length + "\"";
      x.getResponseHeaders().set("ETag", etag);
      x.getResponseHeaders().set("Last-Modified", httpDate(f.lastModified()));
      if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
        x.sendResponseHeaders(304, -1);
        return;
      }
      send(x, 200, data);
    } finally {
      x.close();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void send(HttpExchange x, int code, byte[] data) throws IOException {
    x.sendResponseHeaders(code, data.length);
    OutputStream out = x.getResponseBody();
    out.write(data);
    out.close();
  }

  public static void main(String[] args) throws IOException {
    File inbox = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("inbox").toFile();
    ContentServer s = new ContentServer(new File(args[0]).getCanonicalFile(), inbox, Integer.parseInt(args[1]));
    System.out.println("content server on http://127.0.0.1:" + s.getPort() + "/ serving " + s.root + ", inbox " + inbox);
  }
}
