/*
 * Holds a set of IPX address entries built from a configured list and either hands them out as hex
 * strings or tests whether a given address matches any entry. Each entry is one of four inner
 * classes, chosen by the shape of its text: a network number (8 hex digits), a node number (12 hex
 * digits), a network:node pair (21 characters), or a network range written with "-". next drains
 * one entry at a time and drops it once it throws ProductionCompleteException. contains is true
 * when any entry matches. The exclude flag decides how an entry answers a query for the other kind
 * of number (a network query against a node entry, or the reverse).
 */
package device.discovery;

import core.ElementIterator;
import core.ListElem;

import java.util.HashSet;
import java.util.Iterator;

import util.Format;

public
class      CompositeIpxAddress
   implements IpxAddress
{
   private
   HashSet                           _addresses = new HashSet();


   public
   String next()
      throws ProductionCompleteException
   {
      // An empty set means every entry is used up.
      if (_addresses.isEmpty())
         throw new ProductionCompleteException();

      IpxAddress                     address_producer;
      // Iteration order of a HashSet is unspecified, so entries are served in no fixed order; one
      // entry is served until it is exhausted.
      address_producer = (IpxAddress)_addresses.iterator().next();
      try {
         return address_producer.next();
      }
      catch(ProductionCompleteException pce) {
         // The exhausted entry is dropped, and the recursive call below moves on to another entry
         // or ends production.
         _addresses.remove(address_producer);
      }

      return next();
   }

   public
   boolean contains(String ipx_address)
   {
      IpxAddress                        producer;

      // False for an empty set; otherwise true at the first entry that matches.
      for (Iterator itr = _addresses.iterator() ; itr.hasNext() ; ) {
         producer = (IpxAddress)itr.next();
         if (producer.contains(ipx_address))
            return true;
      }

      return false;
   }

   public
   CompositeIpxAddress(ListElem addresses, boolean is_exclude)
   {
      super();

      ElementIterator                   e_itr;
      IpxAddress                        address_producer;
      String                            address;

      for (e_itr = addresses.iterator() ; e_itr.hasNext() ; ) {
         address_producer = null;

         // A "-" is tested first, so a range is recognised whatever its length. Text with no dash
         // and any length other than 8, 12 or 21 is skipped without notice. Bad hex digits make
         // Long.parseLong throw NumberFormatException out of this constructor.
         address = e_itr.next().getChild("address").stringValue();
         if (-1 != address.indexOf('-'))
            address_producer = new NetworkRangeIpxAddress(address,is_exclude);
         else if  (8 == address.length())
            address_producer = new NetworkIpxAddress(address,is_exclude);
         else if (12 == address.length())
            address_producer = new NodeIpxAddress(address,is_exclude);
         else if (21 == address.length())
            address_producer = new NetworkNodeIpxAddress(address,is_exclude);
         if (address_producer != null)
            _addresses.add(address_producer);
      }
   }

   /**
    * A single network number, produced once.
    */
   public
   class      NetworkIpxAddress
      implements IpxAddress
   {
      private
      boolean                        _done = false;
      private
      long                           _networkAddress;
      private
      boolean						 _isExclude = false;

      public
      String next()
         throws ProductionCompleteException
      {
         // Produces its value once and throws on every later call.
         if (_done) throw new ProductionCompleteException();
         _done = true;
         return Format.pad(Long.toHexString(_networkAddress),'0',8,true);
      }

      public
      boolean contains(String ipx_address)
      {
         // A network number of zero in an include list matches every address.
         if (_networkAddress == 0 && !_isExclude)
            return true;

         if (ipx_address.length() == 8) {
            if (Long.parseLong(ipx_address,16) == _networkAddress)
               return true;
         } else if (ipx_address.length() == 12) {
            // A node-only query carries no network number, so the answer depends only on the list
            // type: no match in an exclude list, a match in an include list.
            if (_isExclude)
                return false;
            return true;
         } else if (ipx_address.length() == 21) {
            // For "network:node" only the part before ':' is compared.
            if (Long.parseLong(ipx_address.substring(
               0,ipx_address.indexOf(':')),16) == _networkAddress)
               return true;
         }

         return false;
      }

      public
      NetworkIpxAddress(String ipx_address, boolean is_exclude)
      {
         super();
         _networkAddress = Long.parseLong(ipx_address,16);
         _isExclude = is_exclude;
      }
   }

   /**
    * A range of network numbers, produced in ascending order from start to end inclusive.
    */
   public
   class      NetworkRangeIpxAddress
      implements IpxAddress
   {
      private
      boolean                        _done = false;
      private
      long                           _startNetworkAddress;
      private
      long                           _endNetworkAddress;
      private
      long                           _currentNetworkAddress;
      private
      boolean						 _isExclude = false;

      public
      String next()
         throws ProductionCompleteException
      {
         if (_done) throw new ProductionCompleteException();

         String                         next_address_str;
         next_address_str =
            Format.pad(Long.toHexString(_currentNetworkAddress),'0',8,true);
         // Example: "0000000a-0000000c" gives "0000000a", "0000000b" and "0000000c"; the third
         // call sets _done, so the fourth call throws.
         _currentNetworkAddress++;
         if (_currentNetworkAddress > _endNetworkAddress)
            _done = true;
         return next_address_str;
      }

      public
      boolean contains(String ipx_address)
      {
         if (ipx_address.length() == 8) {
            if ((Long.parseLong(ipx_address,16) >= _startNetworkAddress) &&
                 (Long.parseLong(ipx_address,16) <= _endNetworkAddress))
               return true;
         } else if (ipx_address.length() == 12) {
            // Node-only queries are answered by list type, as in NetworkIpxAddress.
            if (_isExclude)
                return false;
            return true;
         } else if (ipx_address.length() == 21) {
             // For "network:node" the network part must lie within the range; the node part is
             // ignored.
             String ipx_address_str=ipx_address.substring(
                 0,ipx_address.indexOf(':'));
            if ((Long.parseLong(ipx_address_str,16)
                    >= _startNetworkAddress) &&
                (Long.parseLong(ipx_address_str,16)
                    <= _endNetworkAddress))
               return true;
         }

         return false;
      }

      public
      NetworkRangeIpxAddress(String ipx_address, boolean is_exclude)
      {
         super();

         // The text is split at the first '-', and both sides are read as hex.
         _startNetworkAddress =
            Long.parseLong(ipx_address.substring(0,ipx_address.indexOf('-')),16);
         _endNetworkAddress =
            Long.parseLong(ipx_address.substring(ipx_address.indexOf('-') + 1),16);
         _currentNetworkAddress = _startNetworkAddress;
         _isExclude = is_exclude;
      }
   }

   /**
    * A single node number, produced once and padded to 12 characters.
    */
   public
   class      NodeIpxAddress
      implements IpxAddress
   {
      private
      boolean                        _done = false;
      private
      long                           _nodeAddress;
      private
      boolean						 _isExclude = false;

      public
      String next()
         throws ProductionCompleteException
      {
         if (_done) throw new ProductionCompleteException();
         _done = true;
         return Format.pad(Long.toHexString(_nodeAddress),'0',12,true);
      }

      public
      boolean contains(String ipx_address)
      {
         if (ipx_address.length() == 8) {
            // A network-only query matches an include list and never an exclude list.
            if (_isExclude)
                return false;
            return true;
         } else if (ipx_address.length() == 12) {
             if (Long.parseLong(ipx_address,16) == _nodeAddress)
               return true;
         } else if (ipx_address.length() == 21) {
            // For "network:node" only the part after ':' is compared.
            if (Long.parseLong(ipx_address.substring(
               ipx_address.indexOf(':') + 1),16) == _nodeAddress)
               return true;
         }

         return false;
      }

      public
      NodeIpxAddress(String ipx_address, boolean is_exclude)
      {
         super();
         _nodeAddress = Long.parseLong(ipx_address,16);
         _isExclude = is_exclude;
      }
   }

   /**
    * A full network:node pair, produced once as 8 hex digits, ':' and 12 hex digits, which is 21
    * characters.
    */
   public
   class      NetworkNodeIpxAddress
      implements IpxAddress
   {
      private
      boolean                        _done = false;
      private
      long                           _networkAddress;
      private
      long                           _nodeAddress;
      private
      boolean						 _isExclude = false;

      public
      String next()
         throws ProductionCompleteException
      {
         if (_done) throw new ProductionCompleteException();

         _done = true;
         return new StringBuffer()
                       .append(Format.pad(Long.toHexString(_networkAddress),
                                          '0',8,true))
                       .append(":")
                       .append(Format.pad(Long.toHexString(_nodeAddress),
                                          '0',12,true))
                       .toString();
      }

      public
      boolean contains(String ipx_address)
      {
         // A query with only a network number, or only a node number, matches when that one half
         // is equal. A full pair must match on both halves.
         if (ipx_address.length() == 8) {
            if (Long.parseLong(ipx_address,16) == _networkAddress)
               return true;
         } else if (ipx_address.length() == 12) {
            if (Long.parseLong(ipx_address,16) == _nodeAddress)
               return true;
         } else if (ipx_address.length() == 21) {
            long network_address = Long.parseLong(ipx_address.substring(
                                                 0,ipx_address.indexOf(':')),
                                                 16);
            long node_address = Long.parseLong(ipx_address.substring(
                                              ipx_address.indexOf(':') + 1),16);
            if (network_address == _networkAddress &&
                node_address == _nodeAddress)
               return true;
         }

         return false;
      }

      public
      NetworkNodeIpxAddress(String ipx_address, boolean is_exclude)
      {
         super();
         _networkAddress =
            Long.parseLong(ipx_address.substring(0,ipx_address.indexOf(':')),16);
         _nodeAddress =
            Long.parseLong(ipx_address.substring(ipx_address.indexOf(':') + 1),16);
         _isExclude = is_exclude;
      }
   }
}
