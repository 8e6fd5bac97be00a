/*
 * Holds the compile-time switch that Debug copies into its assertion flags.
 */
package util;

class DebugFlag {

    public static final boolean _DEBUG = false;
}
