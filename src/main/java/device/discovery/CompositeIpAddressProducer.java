/*
 * Builds one address source out of a configured list of entries and uses it either to produce
 * device addresses or to filter visitors by address. Each entry becomes a child producer: a
 * single-address producer for a plain address or host name, and a multiple-address producer for
 * anything with "/" or a numeric "-" range. In production mode next drains one child at a time and
 * drops each child once it reports completion. In filter mode next only routes the visitor to the
 * next stage or the restart stage, based on whether any child contains its address. The contains,
 * resolve and estimate methods ask every child in turn.
 */
package device.discovery;

import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import logging.Severity;
import logging.log;

public final
class      CompositeIpAddressProducer
   implements Stage, Address
{
   /**
    * Reads "address" from each map entry, plus optional "readCommunityName" and
    * "writeCommunityName" that override the defaults for that entry only. The children get
    * next_stage when it is given; network_addresses is passed only to single-address children.
    */
   private
   void initializeAddresses(Stage next_stage, ListElem list_elem,
                            String default_read_community_name,
                            String default_write_community_name,
                            List network_addresses)
   {
      Stage                               producer = null;
      ElementIterator                     e_itr = list_elem.iterator();
      MapElem                             map_elem;
      String                              address;
      String                              read_community_name;
      String                              write_community_name;

      while (e_itr.hasNext()) {
         // Defaults are restored on every pass so that an override on one entry does not carry
         // into the next.
         read_community_name = default_read_community_name;
         write_community_name = default_write_community_name;

         map_elem = (MapElem)e_itr.next();

         address = map_elem.getChild("address").stringValue();
         if (map_elem.hasChild("readCommunityName"))
            read_community_name =
               map_elem.getChild("readCommunityName").stringValue();
         if (map_elem.hasChild("writeCommunityName"))
            write_community_name =
               map_elem.getChild("writeCommunityName").stringValue();

         try {
            if ((-1 == address.indexOf("/")) &&
                (-1 == address.indexOf("-") || isHostName(address))) {
               if (next_stage == null) {
                  producer = new SingleIpAddressProducer(address,
                                                         read_community_name,
                                                         write_community_name);
               }
               else {
                  producer = new SingleIpAddressProducer(next_stage,address,
                                                         read_community_name,
                                                         write_community_name,
                                                         network_addresses);
               }
            }
            else {
               if (next_stage == null) {
                  producer = new MultipleIpAddressProducer(address,
                                                           read_community_name,
                                                           write_community_name);
               }
               else {
                  producer = new MultipleIpAddressProducer(next_stage,address,
                                                           read_community_name,
                                                           write_community_name);
               }
            }
         }
         catch (NumberFormatException nfe) {
            // A malformed address makes the child constructor throw; the error is logged and the
            // loop goes on with the next entry.
            log.write("device.discovery",Severity.ERROR,
                      "initializeAddresses() caught bogus address " + address);
         }
         catch (NoSuchElementException nsee) {
            log.write("device.discovery",Severity.ERROR,
                      "initializeAddresses() caught bogus address " + address);
         }

         if (producer != null)
            _addressProducers.add(producer);
      }
   }

   /**
    * Forwards stop to every child.
    */
   public
   void stop()
   {
      Stage                             producer;

      for (Iterator itr = _addressProducers.iterator() ; itr.hasNext() ; ) {
         producer = (Stage)itr.next();
         producer.stop();
      }
   }


   //**********************************************************************
   // Public Methods
   //**********************************************************************

   public
   void next(Visitor visitor) throws ProductionCompleteException
   {
      boolean                           result;

      // Filter mode produces nothing itself; it only decides where the visitor goes next, using
      // the host address and community names the visitor already carries.
      if (_isFilter) {
         if (_isExclude) {
            // Exclude filter: a match sends the visitor back to the restart stage, and only a miss
            // lets it go on.
            if (contains(visitor.getHostAddress(),
                         visitor.getReadCommunityName(0)))
               _restartStage.next(visitor);
            else
               _nextStage.next(visitor);
         }
         else {
            result = false;
            // One read and write community name pair is taken from each matching child, into slots
            // 0, 1, 2… of the visitor. The array is handed to the children's contains, and
            // whatever they leave in it is copied into the visitor.
            if (_setCommunityNames) {
               String[] community_names = {null,null};
               // The loop stops at the first index i for which fewer than i+1 children match, so
               // result is true when at least one child matched.
               for (int i = 0 ;
                    contains(visitor.getHostAddress(),community_names,i) ;
                    i++) {
                  visitor.setReadCommunityName(community_names[0],i);
                  visitor.setWriteCommunityName(community_names[1],i);
                  result = true;
               }
            }
            else {
               result = contains(visitor.getHostAddress(),
                                 visitor.getReadCommunityName(0));
            }
            if (result)
               _nextStage.next(visitor);
            else
               _restartStage.next(visitor);
         }
      }
      else {
         // Production mode: an empty set means every child is used up, and the caller is told
         // production is complete.
         if (_addressProducers.isEmpty()) throw new ProductionCompleteException();

         Stage producer = null;
         try {
            // A HashSet has no fixed order, so which child produces first is unspecified. The same
            // child keeps being picked until it throws ProductionCompleteException.
            producer = (Stage)_addressProducers.iterator().next();
            producer.next(visitor);
         }
         catch(ProductionCompleteException pce) {
            // The exhausted child is dropped and the call is retried. Each level of recursion
            // removes one child, so the depth is at most the number of children.
            _addressProducers.remove(producer);
            next(visitor);
         }
      }
   }

   /**
    * Counts the matching children and returns true at the match whose count equals index. Example:
    * children A, B and C, where only A and C match; index 0 returns true at A, index 1 at C, and
    * index 2 returns false.
    */
   public
   boolean contains(String address_str, String[] completeCommunityName, int index)
   {
      Address                           producer;
      int                               i;

      i = 0;
      for (Iterator itr = _addressProducers.iterator() ; itr.hasNext() ; ) {
         producer = (Address)itr.next();
         // Each child is asked with index 0, so a child counts at most once and fills
         // completeCommunityName with its own first match.
         if (producer.contains(address_str,completeCommunityName,0)) {
            if (i == index) {
               return true;
            }
            i++;
         }
      }

      return false;
   }

   public
   boolean contains(String address_str, String completeCommunityName)
   {
      Address                           producer;

      // True as soon as one child matches both the address and the community name; false for an
      // empty set.
      for (Iterator itr = _addressProducers.iterator() ; itr.hasNext() ; ) {
         producer = (Address)itr.next();
         if (producer.contains(address_str,completeCommunityName))
            return true;
      }

      return false;
   }

   public
   boolean contains(String address_str)
   {
      Address                           producer;

      for (Iterator itr = _addressProducers.iterator() ; itr.hasNext() ; ) {
         producer = (Address)itr.next();
         if (producer.contains(address_str))
            return true;
      }

      return false;
   }

   /**
     * Handle any operations required before producing IP addresses.
    */
   public
   void resolve()
   {
      Address                           producer;

      // Runs each child's preparation step before addresses are produced.
      for (Iterator itr = _addressProducers.iterator() ; itr.hasNext() ; ) {
         producer = (Address)itr.next();
         producer.resolve();
      }
   }

   /**
     * Return the number of IP addresses that this producer will produce.
    */
   public
   long estimatedNumberOfAddresses()
   {
      Address                           producer;
      long                              number_of_addresses = 0;

      // Sum of the children's estimates; children already removed by next no longer count.
      for (Iterator itr = _addressProducers.iterator() ; itr.hasNext() ; ) {
         producer = (Address)itr.next();
         number_of_addresses += producer.estimatedNumberOfAddresses();
      }

      return number_of_addresses;
   }


   //**********************************************************************
   // Private Methods
   //**********************************************************************

   private
   boolean isHostName(String address)
   {
      // Any letter counts, so a name such as "host-2" is treated as a host name even though it
      // contains a dash.
      for (int i=0 ; i < address.length() ; i++) {
         if (Character.isLetter(address.charAt(i))) {
            return true;
         }
      }

      return false;
   }


   //**********************************************************************
   // Private Attributes
   //**********************************************************************

   private
   HashSet                           _addressProducers =
                                        new HashSet();
   /**
    * Where matching (or, for exclude filters, non-matching) visitors are sent. Only the first
    * constructor sets it, so it is null in the other two.
    */
   private
   Stage                             _nextStage;
   /**
    * Where filtered-out visitors are sent; null unless the first constructor is used.
    */
   private
   Stage                             _restartStage;
   /**
    * Stays false in the second and third constructors, which puts next in production mode.
    */
   private boolean                   _isFilter;
   private boolean                   _isExclude;
   private boolean                   _setCommunityNames;


   //**********************************************************************
   // Constructors
   //**********************************************************************

   public
   CompositeIpAddressProducer(Stage restart_stage, Stage next_stage,
                              ListElem addresses,
                              String default_read_community_name,
                              String default_write_community_name,
                              List network_addresses, boolean is_filter,
                              boolean is_exclude, boolean set_community_names)
   {
      super();

      _restartStage = restart_stage;
      _nextStage = next_stage;

      _isFilter = is_filter;
      _isExclude = is_exclude;
      _setCommunityNames = set_community_names;

      // Children are built last, after the routing fields and flags are set.
      initializeAddresses(next_stage,addresses,default_read_community_name,
                          default_write_community_name,network_addresses);
   }

   public
   CompositeIpAddressProducer(ListElem addresses,
                              String default_read_community_name,
                              String default_write_community_name)
   {
      super();

      // No next stage is given, so the children are built without one and without network
      // addresses.
      initializeAddresses(null,addresses,default_read_community_name,
                          default_write_community_name,null);
   }

   public
   CompositeIpAddressProducer(ListElem addresses)
   {
      super();

      // Defaults are null, so entries without their own community names get null.
      initializeAddresses(null,addresses,null,null,null);
   }
}
