/*
 * Process-wide mutable flags; the login screen reads the debug and sign-in skip switches.
 */
package ___com.testActivity;

public class SmartTool {
	public static boolean _debugMode = false;
	public static boolean _bIsSkipTunnel = false;
	public static boolean _bCheck312LPerformance = false;
}
