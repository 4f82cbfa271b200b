/*
 * Stand-in for the upload server at WhitmanMVideo.POST_URL, which can't be had here. It serves
 * POST /phone/up.php on the port given first on its command line, parses the multipart body with
 * commons-fileupload's MultipartStream, stores the content of the "bytes" part in the folder given
 * second, under the part's file name (numbered when that name is taken), and answers one line
 * made from what it stored. The app reaches it through the JVM's http.proxyHost and proxyPort.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer
{
  public static void main(String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]), new File(args[1]));
  }

  public static HttpServer start(int port, final File folder) throws IOException
  {
    folder.mkdirs();
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/phone/up.php", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        byte[] reply = store(exchange, folder).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  static String store(HttpExchange exchange, File folder) throws IOException
  {
    ParameterParser parser = new ParameterParser();
    parser.setLowerCaseNames(true);
    String boundary =
      parser.parse(exchange.getRequestHeaders().getFirst("Content-Type"), ';').get("boundary");
    MultipartStream multipart =
      new MultipartStream(exchange.getRequestBody(), boundary.getBytes("US-ASCII"), 4096, null);
    boolean nextPart = multipart.skipPreamble();
    while (nextPart) {
      Map<String, String> part = new HashMap<String, String>();
      for (String header : multipart.readHeaders().split("\r\n")) {
        part.putAll(parser.parse(header, ';'));
      }
      String fileName = part.get("filename");
      if ("bytes".equals(part.get("name")) && fileName != null) {
        File file = new File(folder, fileName);
        for (int n = 1; file.exists(); n++) {
          file = new File(folder, n + "-" + fileName);
        }
        OutputStream out = new FileOutputStream(file);
        int length = multipart.readBodyData(out);
        out.close();
        return "Saved " + file.getName() + " (" + length + " bytes)\n";
      }
      multipart.discardBodyData();
      nextPart = multipart.readBoundary();
    }
    return "No file in the field bytes\n";
  }
}
