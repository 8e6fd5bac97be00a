package graphics;

/**
 * The ids of the pictures of devices, by name: GetGraphicId looks up here
 * the names that a device's _graphicIds does not hold.  0 is no picture.
 */
public class GraphicIds
{
    /**
     * Ids come in groups: trays from 10, bins at 20, cartridges from 30, scanners at 40.
     */
    public static final int IDO_NONE = 0;
    public static final int IDO_BASE = 1;
    public static final int IDO_DUPLEX = 2;
    public static final int IDO_TRAY_TYPE1 = 10;
    public static final int IDO_TRAY_TYPE2 = 11;
    public static final int IDO_TRAY_TYPE3 = 12;
    public static final int IDO_BIN = 20;
    public static final int IDO_CART_BLACK = 30;
    public static final int IDO_CART_CYAN = 31;
    public static final int IDO_CART_MAGENTA = 32;
    public static final int IDO_CART_YELLOW = 33;
    public static final int IDO_CART_COLOR = 34;
    public static final int IDO_CART_PHOTO = 35;
    public static final int IDO_SCANNER_GENERIC = 40;
}
