/*
 * Holds a compile-time flag, fixed to false, for this package's code.
 */
package util;

class EnsureFlag { public static final boolean _ENSURE      = false; }
