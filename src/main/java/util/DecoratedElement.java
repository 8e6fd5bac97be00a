/*
 * Pairs an Element with a byte tag; MAP_ELEM and LIST_ELEM are the two tag values declared.
 */
package util;

import core.Element;

public class DecoratedElement {
    public static byte MAP_ELEM = 0;
    public static byte LIST_ELEM = 1;
    public byte type;
    public core.Element value;
    
    public DecoratedElement(byte type, Element value) {
        super();
        this.type = type;
        this.value = value;
    }


}
