/*
 * Tests Main end to end by writing a case folder of properties files into a temporary directory,
 * launching Main in a child JVM against a local HTTP or HTTPS server, and then checking both
 * Main's printed output and the requests the server recorded. The server's handler appends each
 * request to a shared synchronized list and echoes the body back with the status held in a field,
 * so a test that wants another status sets that field before starting the server. run writes
 * default settings, and the text a test appends can repeat a key to change one, as the tests do
 * with USERS and TOTAL_REQUESTS.
 */
package APITester.core.main;

import static org.junit.jupiter.api.Assertions.*;

import APITester.core.Invoke;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 120 seconds leave room for a test that launches the child twice, since each launch may wait
 * up to 60 seconds.
 */
@Timeout(120)
class MainTest {

	record Received(String method, String uri, Headers headers, byte[] body) {}

	@TempDir
	Path dir;
	/**
	 * The handler runs on the server's threads while assertions run on the test thread, hence the
	 * synchronized list.
	 */
	final List<Received> received = Collections.synchronizedList(new ArrayList<>());
	HttpServer server;
	String url;
	/**
	 * Read by the handler on each request, so a change before start applies to every answer.
	 */
	int status = 200;

	@AfterEach
	void stop() {
		// The server stays null in tests that never start one, such as the random-integer test.
		if(server!=null)
			server.stop(0);
	}

	// Starts the server that records each request and answers with the body it got.
	private void start(HttpServer s) throws Exception {
		server = s;
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			received.add(new Received(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(), body));
			// A length of -1 sends no body, because 0 would switch the exchange to chunked
			// encoding.
			ex.sendResponseHeaders(status, body.length==0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Binding to port 0 lets the system choose a free port, read back from the bound address.
		url = (s instanceof HttpsServer ? "https" : "http")+"://127.0.0.1:"+s.getAddress().getPort();
	}

	private void start() throws Exception {
		start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
	}

	// Runs Main in a child JVM on the case folder, one user sending 2 requests unless properties say otherwise.
	private String run(String properties) throws Exception {
		// HEADERS always points at headers.properties, so every test that calls run must write
		// that file first.
		write("REST.properties", "INTERVAL_BETWEEN_EACH_USER_THREAD_MS=0\nINTERVAL_BETWEEN_EACH_REQUEST_MS=0\nHEADERS=headers.properties\n"
				+"USERS=1\nTOTAL_REQUESTS=2\nMETHOD=POST\nREST_URL="+url+"/\n"+properties);
		return runMain(dir+"/");
	}

	private String runMain(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), Main.class.getName()));
		cmd.addAll(List.of(args));
		Path out = dir.resolve("out.txt");
		// The child's stderr goes to the test's own stderr, while stdout is captured to a file and
		// read afterwards.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(out.toFile()).start();
		// A child still running after 60 seconds is killed, and whatever it printed so far is
		// still returned.
		if(!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		return Files.readString(out);
	}

	private static long count(String out, String text) {
		// Counts matching lines, not occurrences, so two matches on one line count once.
		return out.lines().filter(l -> l.contains(text)).count();
	}

	@Test
	void postsEachRequestWithHeadersBasicAuthAndBody() throws Exception {
		start();
		write("headers.properties", "Content-Type=application/json\n");
		write("variables.properties", "");
		write("body.json", "{\"a\":1}\n");
		String out = run("USERS=2\nTOTAL_REQUESTS=3\nVARIABLES=variables.properties\nBODY=body.json\nBASIC_AUTH=user:pass\n");
		// Two users times three requests each gives 6.
		assertEquals(6, count(out, "HTTP_STATUS:200"));
		assertEquals(6, received.size());
		for(Received r : received) {
			assertEquals("POST", r.method());
			assertEquals("application/json", r.headers().getFirst("Content-Type"));
			// This is the Base64 encoding of user:pass.
			assertEquals("Basic dXNlcjpwYXNz", r.headers().getFirst("Authorization"));
			assertEquals("{\"a\":1}\n", new String(r.body()));
		}
	}

	@Test
	void trustsSelfSignedHttpsServer() throws Exception {
		Path ks = dir.resolve("ks.p12");
		char[] pass = "secret".toCharArray();
		// Creates a one-day self-signed RSA key; the child JVM gets no truststore, so success
		// shows Main accepts this certificate.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
				"-storepass", "secret", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-validity", "1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(KeyStore.getInstance(ks.toFile(), pass), pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		start(s);
		write("headers.properties", "Content-Type=application/json\n");
		write("body.json", "{}\n");
		String out = run("BODY=body.json\n");
		assertEquals(2, count(out, "HTTP_STATUS:200"));
		assertEquals(2, received.size());
	}

	@Test
	void writesLogFileAndPayloads() throws Exception {
		start();
		write("headers.properties", "Content-Type=application/json\n");
		write("body.json", "{\"a\":1}\n");
		Files.createDirectory(dir.resolve("payload"));
		run("BODY=body.json\nLOG_FILE=run.log\nLOG_PAYLOAD=true\n");
		assertEquals(2, count(Files.readString(dir.resolve("run.log")), "HTTP_STATUS:200"));
		// The request payload is expected as name = value header lines followed by the body.
		assertEquals("Content-Type = application/json\n{\"a\":1}\n", Files.readString(dir.resolve("payload/req1.log")));
		assertEquals("\n{\"a\":1}", Files.readString(dir.resolve("payload/resp0.log")));
	}

	@Test
	void fillsVariablesInUrlHeadersAndBody() throws Exception {
		start();
		write("headers.properties", "Content-Type=application/json\nX-Id=%id%\nX-Name=%name%\nX-One=%one%\n");
		write("variables.properties", "id=1-3\nname=0:FILE\none=0:FILE\n");
		write("name.txt", "alice\nbob\n");
		write("one.txt", "solo\n");
		write("body.json", "{\"id\":%id%,\"name\":\"%name%\"}");
		run("TOTAL_REQUESTS=4\nREST_URL="+url+"/items/%id%\nVARIABLES=variables.properties\nBODY=body.json\n");
		assertEquals(4, received.size());
		for(int i = 0; i<4; i++) {
			Received r = received.get(i);
			// For four requests, id cycles 1, 2, 3, 1 while name alternates alice, bob, and
			// one.txt has a single line, so X-One is always solo.
			String id = String.valueOf(i%3+1), name = i%2==0 ? "alice" : "bob";
			assertEquals("/items/"+id, r.uri());
			assertEquals(id, r.headers().getFirst("X-Id"));
			assertEquals(name, r.headers().getFirst("X-Name"));
			assertEquals("solo", r.headers().getFirst("X-One"));
			// body.json has no trailing newline, yet the received body is expected to end with
			// one.
			assertEquals("{\"id\":"+id+",\"name\":\""+name+"\"}\n", new String(r.body()));
		}
	}

	@Test
	void randomIntegerReachesBothEndsOfItsRange() {
		Set<Integer> seen = new HashSet<>();
		for(int i = 0; i<300; i++)
			seen.add(Main.getRandomInteger(1, 3));
		// Across 300 draws, the chance of missing one value is about (2/3)^300, so both ends
		// should appear.
		assertEquals(Set.of(1, 2, 3), seen);
		assertEquals(5, Main.getRandomInteger(5, 5));
		// When the minimum exceeds the maximum, the minimum is expected back.
		assertEquals(5, Main.getRandomInteger(5, 2));
	}

	@Test
	void sendsFileBodiesByteForByte() throws Exception {
		start();
		// Byte values 0 to 255, repeated, would change under any text decoding.
		byte[] data = new byte[1024];
		for(int i = 0; i<data.length; i++)
			data[i] = (byte) i;
		Files.write(dir.resolve("data.bin"), data);
		write("headers.properties", "Content-Type=application/octet-stream\n");
		run("TOTAL_REQUESTS=1\nMETHOD=PUT\nBODY=data.bin\n");
		// The 30000 é characters take 60000 bytes in UTF-8, which tests a large non-ASCII body.
		String big = "{\"a\":\""+"\u00e9".repeat(30000)+"\"}\n";
		write("big.json", big);
		write("headers.properties", "Content-Type=application/json\n");
		run("TOTAL_REQUESTS=1\nBODY=big.json\n");
		// Both runs share one server and list, so index 0 is the PUT and index 1 the JSON body.
		assertEquals("PUT", received.get(0).method());
		assertArrayEquals(data, received.get(0).body());
		assertArrayEquals(big.getBytes(StandardCharsets.UTF_8), received.get(1).body());
	}

	@Test
	void sendsGetWithoutBodyWhenNoBodyOrVariablesAreSet() throws Exception {
		start();
		write("headers.properties", "Accept=application/json\n");
		String out = run("METHOD=GET\n");
		assertEquals(2, count(out, "HTTP_STATUS:200"));
		assertEquals(2, received.size());
		for(Received r : received) {
			assertEquals("GET", r.method());
			assertEquals(0, r.body().length);
		}
	}

	@Test
	void reportsMissingFolderAndServerErrors() throws Exception {
		// This runs with no arguments, before any server exists, and expects the usage message.
		assertTrue(runMain().contains("Please provide the path"));
		status = 500;
		start();
		write("headers.properties", "Accept=application/json\n");
		String out = run("METHOD=GET\n");
		assertEquals(2, count(out, "Server returned HTTP response code: 500"));
	}

	@Test
	void invokeRestReturnsAnswerAndSendsBasicAuth() throws Exception {
		start();
		// REST is expected to return the echoed response body as a string.
		assertEquals("hello", Invoke.REST(1, url+"/one", "post", Map.of("Content-Type", "text/plain"), "hello", null, "user", "pass"));
		assertEquals("Basic dXNlcjpwYXNz", received.get(0).headers().getFirst("Authorization"));
	}
}
