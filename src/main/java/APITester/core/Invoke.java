/*
 * Sends one HTTP or HTTPS request and reads back its status and body, for callers that run many
 * such requests. The first construction runs init, which installs a process-wide default SSL
 * socket factory and builds a hostname verifier that rest later sets as the HTTPS default. Each
 * rest call fills the public fields id, httpReturnCode and httpResponse, so a caller reads them
 * from the same instance after the call returns. The static REST entry point joins the user and
 * password into the basic-auth string that rest expects.
 */
package APITester.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Invoke {

	/**
	 * Stays null until the first constructor call runs init; after that, later instances skip init
	 * because this is set.
	 */
	static HostnameVerifier allHostsValid = null;
	/**
	 * Status code as text and status message, written by rest only after the body has been read.
	 */
	public String httpReturnCode = "";
	public String httpResponse = "";
	public String id = "";
	
	public Invoke() throws Exception {
		if(allHostsValid==null)
			init();
	}
	
	private void log(String msg) {
		Logger.log(msg);
	}
	
	/**
	 * Synchronized on the class, so concurrent callers of this entry point run one request at a
	 * time. The joined string is never null (a null part becomes "null"), so this path always
	 * sends an Authorization header.
	 */
	public static final synchronized String REST(int itr, String fullUrlIncludingParams, String method, Map<String, String> headers, 
			String payload, File binary, String basicAuthUser, String basicAuthPass) throws Exception {
		return new Invoke().rest(itr, fullUrlIncludingParams, method, headers, payload, binary, basicAuthUser+":"+basicAuthPass);
	}
	
	/**
	 * Steps: encode basic auth, open the connection with the upper-cased method, set headers,
	 * write the body, read all response lines, then record the status and disconnect. The response
	 * lines are joined with no separators, so line breaks are lost.
	 */
	public String rest(int itr, String url, String method, Map<String, String> headers, 
			String payload, File binary, String basicAuth) throws Exception {
		String resp = "";
		id = itr+"";
		url = url.trim();
		URLConnection conn = null;
		URL myUrl = new URL(url);
		String authHeaderValue = null;
		// A null basicAuth skips the Authorization header entirely; otherwise the "user:pass" text
		// is Base64-encoded.
		if(basicAuth!=null) {
			byte[] encodedAuth = Base64.getEncoder().encode( basicAuth.getBytes(StandardCharsets.UTF_8) );
			authHeaderValue = "Basic " + new String(encodedAuth);
		}
		// The scheme test ignores case, and the same test later picks the cast used to read the
		// status.
		if(url.toUpperCase().startsWith("HTTPS")) {
			// This sets the verifier for every HttpsURLConnection opened afterwards in the
			// process, not just this one.
			HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
			conn = myUrl.openConnection();
			((HttpsURLConnection) conn).setRequestMethod(method.toUpperCase());
		}else {
			conn = myUrl.openConnection();
			((HttpURLConnection) conn).setRequestMethod(method.toUpperCase());
		}
		if(authHeaderValue!=null)
			conn.setRequestProperty  ("Authorization", authHeaderValue);
		// headers must not be null. setRequestProperty replaces any earlier value for the same
		// name, so an Authorization entry here overrides the basic-auth header set above.
		Object[] keys = headers.keySet().toArray();
		for(Object key : keys) {
			conn.setRequestProperty  ((String) key,headers.get(key)) ;
		}
		conn.setDoOutput(true);
        // Main passes at most one of payload and binary, so only one of these blocks writes the
        // body.
        if(payload!=null) {
			try(OutputStream os = conn.getOutputStream()) {
			    byte[] input = payload.getBytes("utf-8");
			    os.write(input, 0, input.length);	
			    os.flush();
			    os.close();
			}
        }
        if(binary!=null) {
        	try(OutputStream os = conn.getOutputStream()) {
        		FileInputStream fis = new FileInputStream(binary);
        		byte[] buffer = new byte[1024];
        		int len = fis.read(buffer);
        		// Copies the file in chunks of up to 1024 bytes until read returns -1 at end of
        		// file.
        		while(len>0) {
        			os.write(buffer, 0, len);
        			len = fis.read(buffer);
        		}
			    os.flush();
			    fis.close();
			    os.close();
			}
        }

		// For HttpURLConnection, an error status makes getInputStream throw, so the status fields
		// below stay empty and the exception reaches the caller.
		BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
		
		String output;
		while ((output = br.readLine()) != null) {
			resp += output;
		}
		if(url.toUpperCase().startsWith("HTTPS")) {
			httpReturnCode = ((HttpsURLConnection) conn).getResponseCode()+"";
			httpResponse = ((HttpsURLConnection) conn).getResponseMessage();
			((HttpsURLConnection) conn).disconnect();
			return resp;
		}else {
			httpReturnCode = ((HttpURLConnection) conn).getResponseCode()+"";
			httpResponse = ((HttpURLConnection) conn).getResponseMessage();
			((HttpURLConnection) conn).disconnect();
			return resp;
		}
		
	}
	
	private static void init() throws Exception {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new X509TrustManager[] {new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			}
		}};

		// Install the all-trusting trust manager
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new SecureRandom());
		// Applies to every HttpsURLConnection created later in the JVM, which is why init needs to
		// run only once.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// Create all-trusting host name verifier
		allHostsValid = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
	}
}
