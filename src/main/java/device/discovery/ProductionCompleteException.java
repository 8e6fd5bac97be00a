package device.discovery;

import core.ObjectStoreException;

/**
 * Thrown by a Stage that has nothing left to produce.
 */
public class ProductionCompleteException extends ObjectStoreException
{
    /**
     * SingleIpAddressProducer throws this form, with no message, on its second next().
     */
    public ProductionCompleteException()
    {
    }

    public ProductionCompleteException(String msg)
    {
        super(msg);
    }
} // ProductionCompleteException
