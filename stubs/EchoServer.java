// Stand-in for the REST API under test, for trying the example by hand; not part of the tool.
// Start: java stubs/EchoServer.java <port>. It listens on 127.0.0.1 only, prints each request's
// method, path, headers and body, and answers 200 with the body it got.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class EchoServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			System.out.println(ex.getRequestMethod()+" "+ex.getRequestURI());
			ex.getRequestHeaders().forEach((name, values) -> System.out.println(name+": "+String.join(", ", values)));
			System.out.println(new String(body)+"\n");
			ex.sendResponseHeaders(200, body.length==0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.out.println("Stand-in REST server listening on 127.0.0.1:"+args[0]);
	}
}
