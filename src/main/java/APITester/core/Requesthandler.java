/*
 * Declares a public class with no fields or methods.
 */
package APITester.core;

public class Requesthandler {
}
