package device.discovery;

public interface Address
{
   /**
    * Callers pass a two-slot array for read and write names, and an index choosing which match to
    * report.
    */
   public boolean contains(String address_str,String[] completeCommunityName, int index);
   public boolean contains(String address_str,String completeCommunityName);
   public boolean contains(String address_str);

   /**
     * Handle any operations required before producing IP addresses.
    */
   public void resolve();

   /**
     * Return the number of IP addresses that this producer will produce.
    */
   public long estimatedNumberOfAddresses();
}
