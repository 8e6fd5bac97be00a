/*
 * Holds one package-private constant flag, set to false.
 */
package util;

class RequireFlag
{
        public static final boolean _REQUIRE = false;
}
