/*
 * Runs a configurable HTTP load test from a folder given as the first argument. It reads
 * REST.properties, which names a headers file, an optional variables file and an optional body.
 * Every output line can be sent to a log file. Each variable has a counter, random or file-line
 * value, which replaces its %name% marker in the URL, headers and text body of each request. The
 * main thread builds USERS × TOTAL_REQUESTS requests one by one, sleeping between them, and
 * submits each to a USERS-sized thread pool. Each task logs the status and duration, and can
 * optionally save the request and the response under payload/.
 */
package APITester.core.main;

import APITester.core.Invoke;
import APITester.core.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Main {

	/**
	 * Template markers take the form %name%, with the same sign on both sides.
	 */
	private static final String variablePrefix = "%";
	private static final String variablePostfix = "%";
	
	/**
	 * Throws if the file is missing, so it never returns null.
	 */
	private static Properties loadProperties(String API_Prop_file) throws Exception{
		InputStream input = new FileInputStream(API_Prop_file);
		Properties prop = new Properties();
		prop.load(input);
		input.close();
		return prop;
	}
	
	/**
	 * Returns null for a missing file or one over 50000 bytes. Each line gets a trailing "\n", so
	 * CRLF line ends become LF.
	 */
	private static String readTextFile(String fileName) throws Exception {
			File file = new File(fileName);
			if(!file.exists() || file.length()>50000) {
				return  null;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String output;
			String text = "";
			while ((output = br.readLine()) != null) {
				text += output+"\n";
			}
			br.close();
			return text;
	}
	
	public static void main1(String[] args) {
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		// Prints once after 500 ms on a one-thread scheduler.
		executor.schedule(()-> {System.out.println("Hello World");},500l, TimeUnit.MILLISECONDS);
	}
	
	public static void main(String[] args) throws Exception {
	    String  contentType = null;
		if(args==null || args.length ==0 || args[0].trim().length()==0) {
			Logger.log("Please provide the path of REST.properties file folder(format:- D:\\API\\Case1\\)");
			System.exit(0);
		}
		String folderPath = args[0];
		// File names are appended directly to the folder path, so the argument must end with a
		// path separator.
		String API_Prop_file = folderPath+"REST.properties";
		Properties prop = loadProperties(API_Prop_file);
		String logFile = prop.getProperty("LOG_FILE");
		// A value of one character or less is treated as unset, and output stays on the console.
		if(logFile ==null || logFile.trim().length()<=1) {
			Logger.log("Log file not specified in REST.properties");
			Logger.log("Press Ctrl+C to terminate the process.");
		}else {
			String logs = folderPath+logFile;
			Logger.log("Use baretail to monitor the log file. ");
			Logger.log(logs);
			Logger.log("Press Ctrl+C to terminate the process.");
			// From here on, Logger output goes to the log file. printStackTrace still writes to
			// standard error.
			PrintStream fileStream = new PrintStream(logs);
			System.setOut(fileStream);
		}
		
		
		int users = Integer.parseInt(prop.getProperty("USERS"));
		// Total request count, e.g. USERS=5 and TOTAL_REQUESTS=20 give 100 requests.
		int loop = users*Integer.parseInt(prop.getProperty("TOTAL_REQUESTS"));
		String basic_auth = prop.getProperty("BASIC_AUTH");
		String HTTP_method = prop.getProperty("METHOD");
		String REST_URL = prop.getProperty("REST_URL");
		String LOG_PAYLOAD = prop.getProperty("LOG_PAYLOAD");
		// The value is "min-max" or one number, with spaces removed. "100-500" gives 100..500 ms.
		// "200" leaves the maximum at 0, and getRandomInteger then always returns 200.
		String[] INTERVAL_BETWEEN_EACH_USER_THREAD_MS_RANGE = prop.getProperty("INTERVAL_BETWEEN_EACH_USER_THREAD_MS")
				.replaceAll(" ", "").split("-");
		int USER_INTERVAL_MIN = Integer.parseInt(INTERVAL_BETWEEN_EACH_USER_THREAD_MS_RANGE[0]);
		int USER_INTERVAL_MAX = 0;
		if(INTERVAL_BETWEEN_EACH_USER_THREAD_MS_RANGE.length==2) {
			USER_INTERVAL_MAX = Integer.parseInt(INTERVAL_BETWEEN_EACH_USER_THREAD_MS_RANGE[1]);
		}
		
		String[] INTERVAL_BETWEEN_EACH_REQUEST_MS = prop.getProperty("INTERVAL_BETWEEN_EACH_REQUEST_MS")
				.replaceAll(" ", "").split("-");
		int REQUEST_INTERVAL_MIN = Integer.parseInt(INTERVAL_BETWEEN_EACH_REQUEST_MS[0]);
		int REQUEST_INTERVAL_MAX = 0;
		if(INTERVAL_BETWEEN_EACH_REQUEST_MS.length==2) {
			REQUEST_INTERVAL_MAX = Integer.parseInt(INTERVAL_BETWEEN_EACH_REQUEST_MS[1]);
		}
		
		String headers_File = folderPath+prop.getProperty("HEADERS");		
		Properties headers_prop = loadProperties(headers_File);
		
		String var_File = prop.getProperty("VARIABLES")==null?null:folderPath+prop.getProperty("VARIABLES");		

		// load variables
		Properties var_prop;
		Map<String, AtomicInteger> variables =null;
		Map<String, String> variables_type =null;
		Map<String, Integer> variables_range_min =null;
		Map<String, Integer> variables_range_max =null;
		Map<String, String[]> variables_file =null;
		
		String[] list=null;
		if(var_File!=null && (var_prop=loadProperties(var_File))!=null){
			Object[] varList = var_prop.keySet().toArray();
			list = new String[varList.length];
			variables = new ConcurrentHashMap<>();
			variables_type = new ConcurrentHashMap<>();
			variables_range_min = new ConcurrentHashMap<>();
			variables_range_max = new ConcurrentHashMap<>();
			variables_file = new ConcurrentHashMap<>();
			int i =0;
			for(Object var : varList){
				list[i] = var.toString().replaceAll(" ", "");
				
				AtomicInteger counter = new AtomicInteger();
				// Each variable value reads "min-max" optionally followed by ":type". The default
				// "0" applies when the space-stripped name no longer matches its key.
				String[] value = var_prop.getProperty(list[i], "0").replaceAll(" ", "").split(":");
				int min=0;
				int max=0;
					String[] range = value[0].split("-");
					min = Integer.parseInt(range[0]);
					variables_range_min.put(list[i], min);
					if(range.length==2)
						max = Integer.parseInt(range[1]);
					variables_range_max.put(list[i], max);
					
				counter.set(min);
				variables.put(list[i], counter);
				
				if(value.length==2){
					String type = value[1];
					variables_type.put(list[i], type);
					int seed_val = min;
					// Any type ending in RANDOM seeds the counter with a random value in [min,
					// max].
					if(type.toUpperCase().endsWith("RANDOM")) {
						seed_val = getRandomInteger(min, max);
					}
						
					counter.set(seed_val);
					variables.put(list[i], counter);
					// Any type starting with FILE reads lines from <folder><name>.txt, which must
					// exist and be at most 50000 bytes. The line count then replaces max, e.g. 4
					// lines give indexes up to 3. "FILE_RANDOM" matches both branches and so picks
					// a random line.
					if(type.toUpperCase().startsWith("FILE")) {
						String[] listOfValues = readTextFile(folderPath+list[i]+".txt").split("\\r?\\n");
						variables_file.put(list[i], listOfValues);
						variables_range_max.put(list[i], listOfValues.length-1);
					}
				}
				i++;
			}
		}
		
		String body_file = prop.getProperty("BODY")==null?null:folderPath+prop.getProperty("BODY");		
		String payload_text = null;
		File file=null;
		
		 // Content-Type is read only when BODY is set and must then be present. Text types are
		 // loaded as a string for substitution, and any other type is streamed as a binary file.
		 contentType = body_file==null?"":headers_prop.getProperty("Content-Type").toUpperCase();
		if(contentType.contains("JSON") || contentType.contains("XML") || contentType.contains("TEXT")) {
			Logger.log("Loading payload body. Type: "+contentType);
            payload_text = readTextFile(body_file);
            // A text body that is too large is sent unchanged from the file, with no variable
            // substitution.
            if(payload_text==null) {
				file = new File(body_file);
            }
            Logger.log("Payload loaded. Length: "+(payload_text==null?file.length()+". Variables will not be applied due to large size. Size should be less than 50000 bytes.":payload_text.length()));
		}else if(body_file!=null) {
			file = new File(body_file);
		}
		
		ExecutorService executorService =  Executors.newFixedThreadPool(users);
		
		while(loop--!=0) {
			// loop has already been decremented, so request ids run from total-1 down to 0, e.g.
			// 99 to 0 for 100 requests.
			int itr = Math.abs(loop);
			Map<String, String> headerMap = (Map)headers_prop;
			String tempURL;
			tempURL = REST_URL;
			String temp_payload_text = payload_text;
			
			if(list!=null && list.length>0){
				Object[] headerKeys = headers_prop.keySet().toArray();
				// Each request gets its own copy of the headers so substitution leaves the
				// template alone. Without variables, every task shares the one Properties object.
				headerMap = new HashMap<String, String>((Map)headers_prop);
				for(String var : list) {
					String varValue = "";
					String type = variables_type.get(var);
					int min = variables_range_min.get(var);
					int max = variables_range_max.get(var);
					// Counters are shared across requests and advance once per request. For "1-3",
					// the values are 1, 2, 3, then the reset at max gives 1 again. For "5" or
					// "5-5", min<max is false, so values keep rising: 5, 6, 7 and so on.
					int index_val = variables.get(var).getAndIncrement();
					if(type!=null && type.toUpperCase().endsWith("RANDOM")) {
						index_val = getRandomInteger(min, max);
					}else if((min<max || variables_file.containsKey(var)) && index_val == max) {
						variables.get(var).set(min);
					}
					if(type!=null && type.toUpperCase().startsWith("FILE")) {
						varValue =  variables_file.get(var)[index_val];
					}else {
						varValue =  index_val + "";
					}
					if(temp_payload_text!=null) temp_payload_text = temp_payload_text.replace(variablePrefix+var+variablePostfix,varValue);
					for(Object key : headerKeys) {
						// Every header value must be non-null, because the replace is applied to
						// each one.
						headerMap.put(key.toString(), headerMap.get(key.toString()).replace(variablePrefix+var+variablePostfix,varValue)) ;
					}
					tempURL = tempURL.replace(variablePrefix+var+variablePostfix,varValue);
					
				}
				
			}
			// Final copies so the task lambda can capture this request's values.
			final String url=tempURL;
			final Map<String, String> headers = headerMap;
			String payload = temp_payload_text;
			File binary = file;
			// Sleeps before every submission, spreading out how the users' requests start.
			int wait_ms = getRandomInteger(USER_INTERVAL_MIN, USER_INTERVAL_MAX);
			Thread.sleep(wait_ms);
			executorService.submit(() -> {
										
					String resp =null;
					try {
						long startTime = System.currentTimeMillis();
						Invoke invoke = new Invoke();
						// BASIC_AUTH is passed raw and should already be "user:pass". When the
						// property is absent, no Authorization header is sent.
						resp =	"\n"+invoke.rest(itr, url, HTTP_method, headers, payload, binary, basic_auth);
						long timeTaken = System.currentTimeMillis() - startTime;
						if("true".equalsIgnoreCase(LOG_PAYLOAD)) {
							// The payload subfolder must already exist, or the write throws and
							// the catch below logs it.
							String respLogfileName = folderPath+"payload/resp"+itr+".log";
							String reqLogfileName = folderPath+"payload/req"+itr+".log";
							FileOutputStream fos;
							if(payload!=null) {
								fos = new FileOutputStream(new File(reqLogfileName));
								Object[] keys = headers.keySet().toArray();
								String HEADERS = "";
								for(Object key : keys) {
									HEADERS+=key+ " = "+headers.get(key)+"\n";
								}
								fos.write(HEADERS.getBytes());
								fos.write(payload.getBytes());
								fos.flush();
								fos.close();
							}
							if(resp!=null && resp.trim().length()>0) {
								fos = new FileOutputStream(new File(respLogfileName));
								fos.write(resp.getBytes());
								fos.flush();
								fos.close();
							}
							resp = "";
						}
						
						// Written only on success. If an exception is thrown, only its message and
						// stack trace are logged.
						Logger.log(url+" ID:"+invoke.id+ " HTTP_STATUS:"+invoke.httpReturnCode+ " Duration:"+timeTaken+"ms ");
							
					}catch (Exception e) {
						Logger.log(e.getMessage());
						e.printStackTrace();
					}
			});
			// Adds a pause after each batch of USERS submissions. With 5 users, this happens after
			// ids 95, 90 and so on, down to 0.
			if(itr%users==0) {
				int wait_request_ms = getRandomInteger(REQUEST_INTERVAL_MIN, REQUEST_INTERVAL_MAX);
				Thread.sleep(wait_request_ms);
			}
			
		}
		// Tasks already queued still run, but main returns without waiting for them.
		executorService.shutdown();
	}
	/**
	 * Returns a value in [start, end] with both ends included, or start itself when start >= end.
	 * For example, (100, 500) yields 100 to 500.
	 */
	public static synchronized int getRandomInteger(int start, int end) {
		if(start>=end)
			return start;
		return ThreadLocalRandom.current().nextInt(start, end+1);
	}
	
}
