/*
 * Holds a compile-time flag, fixed to false, for this package's code.
 */
package util;

class InvariantFlag { public static final boolean _INVARIANT   = false; }
