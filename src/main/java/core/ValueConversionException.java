package core;

/**
 * Indicates a <code>Object</code> type conversion (<code>String</code>,
 * <code>int</code>, <code>boolean</code>) is not supported
 * for an <code>Element</code>
 */
public class ValueConversionException extends ObjectStoreException {
    /**
     * Keep fixed so serialized exceptions stay readable.
     */
    static final long serialVersionUID = -5097831644291077277L;

    public ValueConversionException(String message) {
        super(message);
    }
    public ValueConversionException() {
        super();
    }
}
