/*
 * Declares one static native method, a, that takes and returns an int.
 */
package jp.co.sollevel.miraitb;

public class StartCheckActivityb {

	public static native int a(int value);

}
