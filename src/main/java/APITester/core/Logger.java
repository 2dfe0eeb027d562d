/*
 * Prints each message to standard output with a bracketed current timestamp.
 */
package APITester.core;

import java.util.Date;

public class Logger {
	public static void log(String msg) {
		System.out.println("["+new Date().toString()+"] "+msg);
	}
}
