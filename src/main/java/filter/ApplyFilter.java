package filter;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.Task;
import core.TransientElem;

import device.discovery.Address;
import device.discovery.MultipleIpAddressProducer;
import device.discovery.SingleIpAddressProducer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.Debug;

/**
 * A predicate for doing file-system like searches on  a device.
 */
public class ApplyFilter extends OperationElem {
     /**
      * Filled once in the static initializer and only read afterwards.
      */
     private static Hashtable _symbolTable;     // Maps operator names to FilterOperation
                                                //   prototypes used to process the criteria
                                                //   and produce a FilterOperation.

     static {
         _symbolTable = new Hashtable();

         // Populate the symbol tables.  This maps the various names for operators to
         //   an internal representation that can create them.

         TrueOp trueOp = new TrueOp();
         _symbolTable.put("true", trueOp);

         FalseOp falseOp = new FalseOp();
         _symbolTable.put("false", falseOp);

         AndOp andOp = new AndOp();
         _symbolTable.put("AND", andOp);
         _symbolTable.put("&&", andOp);

         OrOp orOp = new OrOp();
         _symbolTable.put("OR", orOp);
         _symbolTable.put("||", orOp);

         NotOp notOp = new NotOp();
         _symbolTable.put("NOT", notOp);
         _symbolTable.put("!", notOp);

         HasOp hasOp = new HasOp();
         _symbolTable.put("HAS", hasOp);

         DeviceOp deviceOp = new DeviceOp();
         _symbolTable.put("DEVICE", deviceOp);

         ContainsIpAddressOp containsIpOp = new ContainsIpAddressOp();
         _symbolTable.put("CONTAINSIPADDRESS", containsIpOp);

         EqualOp equalOp = new EqualOp();
         _symbolTable.put("EQUAL", equalOp);
         _symbolTable.put("EQ", equalOp);
         _symbolTable.put("==", equalOp);

         NotEqualOp notEqualOp = new NotEqualOp();
         _symbolTable.put("NOT EQUAL", notEqualOp);
         _symbolTable.put("NEQ", notEqualOp);
         _symbolTable.put("!=", notEqualOp);

         GreaterThanOp gtOp = new GreaterThanOp();
         _symbolTable.put("GREATER THAN", gtOp);
         _symbolTable.put("GT", gtOp);
         _symbolTable.put(">", gtOp);

         GreaterThanEqualOp gteOp = new GreaterThanEqualOp();
         _symbolTable.put("GREATER THAN EQUAL", gteOp);
         _symbolTable.put("GTE", gteOp);
         _symbolTable.put(">=", gteOp);

         LessThanOp ltOp = new LessThanOp();
         _symbolTable.put("LESS THAN", ltOp);
         _symbolTable.put("LT", ltOp);
         _symbolTable.put("<", ltOp);

         LessThanEqualOp lteOp = new LessThanEqualOp();
         _symbolTable.put("LESS THAN EQUAL", lteOp);
         _symbolTable.put("LTE", lteOp);
         _symbolTable.put("<=", lteOp);
     }

     /**
      * Creates a filter object associated with criteria and evaluates the
      *            criteria against each child of the given element to produce the matching set.
      */
     public Element eval(Element thisElement, ListElem parameters) throws NotSupportedException {
         FilterOperation filterOp = null;

         try {
             // Determine if it has already been created

             filterOp = (FilterOperation) ( (ObjectElem) thisElement.getChild("_processedCriteriaList")).objectValue();
         }
         catch (NoSuchElementException nsee) {
             // If it hasn't been created, create it and cache it on this element.
             //   In this way the object can be *partially* evaluated once.
             filterOp = processCriteria(thisElement);
             // The parsed and reduced operation is cached on the element and reused by every later
             // call. It is not rebuilt here if "_criteriaList" changes afterwards.
             thisElement.addChild("_processedCriteriaList", new TransientElem(new ObjectElem(filterOp)));
         }

         // Parameter 1 is optional. When it is missing, the root last stored in "_elementRoot"
         // stays in effect, so the first call must supply one unless the element already has it.
         try {
             // The second parameter, if given, is the path root the candidate names
             //   are relative to.

             thisElement.setChild("_elementRoot",
                                  parameters.getChild(1));
         }
         catch (NoSuchElementException nsee) {
           // ignore, keep the previously stored root
         }

         // Parameter 0 supplies the candidate names that are tested against the filter.
         return evaluateCriteria(filterOp,
                                 thisElement.getChild("_elementRoot").stringValue(),
                                 parameters.getChild(0));
     }


     /**
      * Breaks down the criteria into discrete operations that can be matched
      *            to the elements.
      * @param thisElement The element from which we are calling eval().  Its
      *                    "_criteriaList" child holds the tokens of the filter expression.
      * @return the reduced filter operation
      * @exception NotSupportedException if not all tokens were consumed
      */
     protected FilterOperation processCriteria(Element thisElement) throws
         NotSupportedException {

           ListElem criteriaList = (ListElem) thisElement.getChild("_criteriaList");
         // A one-element array, so all the recursive create() calls share one cursor and each
         // moves it past the tokens it consumed.
         int[] currentIndex = new int[1];

         // Tokens are read from the last one backwards, so the list holds each operator after its
         // operands, and read in reverse it is prefix notation. Example: ["a", "HAS", "b", "HAS",
         // "AND"] parses as AND(HAS b, HAS a), and the index ends at -1.
         currentIndex[0] = criteriaList.getNumChildren() - 1;
         // Kick off the recursive descent
         FilterOperation filterOp = processNextOperation(criteriaList, currentIndex).reduce(); // try a
                                                        // partial evaluation right away

         // Assuming that the recursive descent consumed all the criteria elements
         //   return the filter operation.  Otherwise, throw an exception.
         if ( -1 == currentIndex[0]) {
             return filterOp;
         }
         else {
             // An index still at 0 or above means tokens at the front of the list were never
             // reached. Example: ["a", "HAS", "b", "HAS"] stops after HAS b with index 1 left
             // over.
             log.write("device.filter", Severity.ERROR, "device.filter",
					 "processCriteria() didn't consume all tokens.  Probably missing an operator in the filter criteria.  Index should be -1 but is " +
						 currentIndex[0] + ".  Filter criteria are " + criteriaList.childrenToString());

                 throw new NotSupportedException(
                     "Didn't consume all tokens.  Probably missing an operator in the filter criteria.");
         }
     }


     /**
      * Looks up the operator at the current index and lets it build its
      *            operation from the tokens that follow.
      * @param thisElement The list of tokens that build up the filter expression.
      *        index The current token of thisElement we are looking at.
      * @return the operation built from the tokens
      * @exception NotSupportedException
      */
     public static FilterOperation processNextOperation(ListElem thisElement,
         int[] index) throws NotSupportedException {

         FilterOperation filterOp = null;

         // Check is, in fact, elements left to be processed
         if (index[0] < 0) {
             // An operator asked for more tokens than remain. Example: ["HAS", "AND"] runs out
             // after HAS takes nothing for its operand.
             log.write("device.filter", Severity.ERROR, "device.filter",
					 "processNextOperation() didn't consume all tokens.  Probably missing an operand in the filter criteria.  Filter criteria are " +
                       thisElement.childrenToString());
             throw new NotSupportedException(
                 "Didn't consume all tokens.  Probably missing an operand in the filter criteria.");
         }

         // Lookup is by exact, case-sensitive token text, so "and" is not an operator. Several
         // names share one prototype instance whose fields stay null; only the instance returned
         // by create() carries operands.
         filterOp = (FilterOperation) _symbolTable.get(thisElement.getChild(index[0]).stringValue());

         if (null == filterOp) {
             throw new NotSupportedException(thisElement.getChild(index[0]).stringValue() +
                                              " is not a valid operator");
         }
         else {
             // Step past the operator before create(), so its operands start at index and run
             // downwards.
             index[0]--;
             return filterOp.create(thisElement, index);
         }
     }


     /**
      * Parses the attribute name or value of a criterion.
      * @exception NotSupportedException
      */
     public static String processNextOperand(ListElem thisElement, int[] index) throws
         NotSupportedException {
         String operand = null;

         // Check is, in fact, elements left to be processed
         if (index[0] < 0) {
             log.write("device.filter", Severity.ERROR, "device.filter",
					 "processNextOperand() didn't consume all tokens.  Probably missing an operand in the filter criteria.  Filter criteria are " +
                                               thisElement.childrenToString());
             throw new NotSupportedException(
                 "Didn't consume all tokens.  Probably missing an operand in the filter criteria.");
         }

         // Operands are never looked up in the symbol table, so a token such as "AND" is taken
         // literally here.
         operand = thisElement.getChild(index[0]).stringValue();
         index[0]--;
         return operand;
     }


     protected ListElem evaluateCriteria(FilterOperation filterOp,
                                         String pathRoot, Element matchSet) {

         ElementIterator keys = matchSet.iterator(); // Iterator across names of sub-objects

         ListElem intersectionSet = new ListElem();

         while (keys.hasNext()) {
             // Each child's value must be a String name. The result lists the bare names that
             // matched, not full paths, in iteration order.
             String nextName = (String) keys.next().objectValue();
             // Example: root "globals.devices" and name "r1" give "globals.devices.r1".
             String pathName = pathRoot + "." + nextName;
             ListElem matchesSet = new ListElem();
             if (filterOp.evaluate(pathName)) {
                     intersectionSet.add(nextName);
             }
           // Yields after every candidate so other tasks can run during a long scan.
           Task.getCurrentTask().yield();
         }
         return intersectionSet;
     }

     /**
      * Descends the tree, processing elements, from thisElement.  Attempts to
      * descend a path given by attribute, comparing the element found with the
      * given comparator.  Calls itself recursively to handle wildcard matching.
      * @parm thisElement The root of the subtree to compare.
      * @parm prefix The current path of the element from the ObjectStore root
      *              (normally "globals")
      * @parm attribute The path to compare, relative to thisElement.
      * @parm comparator A comparator for comparing the found element.
      */
     private static boolean process(Element thisElement, String prefix,
                                    String attribute, ElementComparator
                                    comparator) throws ObjectStoreException {

       boolean allElementsFound = true;
         StringTokenizer st = new StringTokenizer(attribute,".", false);
         String token;
       // Holds the part of the path after the current token, so a wildcard knows what to search
       // for below each child. Example: for "a.*.c" it is "*.c" after "a" and "c" after "*".
       String unusedTokens = attribute;

         while (st.hasMoreTokens()) {
             // Grab the next attribute.
             token = st.nextToken();

             if (-1 == unusedTokens.indexOf(".")) {
                 unusedTokens = "";
             } else {
                 unusedTokens = unusedTokens.substring(unusedTokens.indexOf(".") + 1, unusedTokens.length());
             }

             if ("*".equals(token)) {
                 // We have a wildcard.  To handle wildcard processing, we descend
                 // the object tree until either we reach a leaf or a match.  At each
                 // level we recursively process the subtree of the device off the
                 // leaf found.
                 ElementIterator elements = null;
                 // Each child whose name does not start with "_" is searched with the rest of the
                 // path, and the first match ends the search with true. Example: "a.*.c" reaches
                 // "*" with "c" left and tests c under every child of a.
                 elements = thisElement.iterator();

                 while (elements.hasNext()) {
                     String name = elements.nextName();
                   if (!(name.startsWith("_"))) { // done to not look through special conditioner's stuff
		     try {
                         // Exceptions from a child's subtree are dropped. Such a child neither
                         // matches nor counts as a mismatch.
                         if (true == (process(thisElement.getChild(name),
                                              prefix + "." + name,
                                              unusedTokens, comparator)))
                             // If any element matchs, return true
                             return true;
                       else
                         allElementsFound = false;
                     }
                     catch (ObjectStoreException bsoe) {}
                     catch (Exception nsee) {}
                   }
                   elements.next();
                 }
		 // No child could be processed at all, so report an error
		 //  rather than a plain mismatch
		 if (allElementsFound) {
		   // allElementsFound also stays true when there is no child without a leading "_", so an
		   // empty level throws as well. The evaluate() callers turn this into false.
		   throw new ObjectStoreException("Error processing " + prefix + ".*");
		 }
		 return false;
             }
             else if ((token.startsWith("<"))) {
                 // We have an object defined like <global_name>.  Look up
                 //   global_name, and if that returns a value, lookup the element
                 //   named from globals.

                 // after globals name resolution, what we're also going to do
                 // is to set this element that we're looking at now to the new
                 // entry we got, and keep evaling from there, meaning that the
                 // next loop around, the element we're looking at is the one
                 // we got on the globals name reference
                 try {
                     // Example: "<owner>.ip", where this element's child owner holds "r1",
                     // continues at globals.r1 and tests globals.r1.ip.
                     String globalName = (thisElement.getChild(token.substring(1, token.length() - 1))).stringValue();
                     thisElement = ObjectStore.getElement("globals." + globalName);

                     prefix = "globals." + globalName;
                 } catch (ObjectStoreException obse) {
                     // Store errors are passed up, while any other failure, such as a missing
                     // child, ends the walk with false.
                     throw obse;
                 } catch (Exception nsee) {
                   return false;
                 }
             }
             else {
                 try {
                     thisElement = thisElement.getChild(token);
                     prefix = prefix + "." + token;
                 } catch (ObjectStoreException obse) {
                     Debug.TRACE("device.filter.evaluate","processing: caught, rethrowing " + obse);
                     throw obse;
                 } catch (Exception nsee) {
                     // Eat the exception.  We effectively want to return false,
                     // so don't even bother to check the result of compare().
                     Debug.TRACE("device.filter.evaluate","processing: returning false, caught " + nsee);
                     return false;
                 }
             }
         }
         // With an empty attribute, or one made only of dots, no token is read and the comparator
         // is applied to the starting element itself.
         return comparator.compare(thisElement);
     }

     //====================================================================
     // The comparator used for evaluating at the leaf node of a tree query.
     // Each operation should define this.
     //====================================================================
     public static interface ElementComparator {
         boolean compare(Element elem);
     }

     //====================================================================
     // Base class for all filter operations.
     //====================================================================
     public abstract static class FilterOperation implements Serializable {
         // Perform the actual filtering of an element.  Should return true if
         // the subtree matches the given expressions.
         abstract boolean evaluate(String name);

         // Create a new object off the given criteria list, decrementing the
         // index.
         abstract FilterOperation create(ListElem thisElement, int[] index)
             throws NotSupportedException;

         // Returns a printable form of this object.  Useful for debugging.
         public abstract String toString();

         // For the optimization phase of filter processing - performs
         //   a partial evaluation of the operation
         public FilterOperation reduce() {
           return this;
         }

         // attempts to evaluate true or false statically if possible, else
         //   throws a NotSupportedException
         public boolean earlyEval() throws NotSupportedException {
           throw new NotSupportedException();
         }
     }

     //====================================================================
     // A FilterOperation that always evaluates to true.
     //====================================================================
     public static class TrueOp extends FilterOperation {
         public boolean evaluate(String name) {
             return true;
         }

         public FilterOperation create(ListElem thisElement, int[] index) {
             // Consumes no tokens, and neither does FalseOp.create().
             return new TrueOp();
         }

         public String toString() {
           return "TRUE";
         }

       public boolean earlyEval() throws NotSupportedException {
         return true;
       }
     }

     //====================================================================
     // A FilterOperation that always evaluates to false.
     //====================================================================
     public static class FalseOp extends FilterOperation {
         public boolean evaluate(String name) {
             return false;
         }

         public FilterOperation create(ListElem thisElement, int[] index) {
             return new FalseOp();
         }

         public String toString() {
           return "FALSE";
         }

       public boolean earlyEval() throws NotSupportedException {
         return false;
       }
     }

     //====================================================================
     // A FilterOperation comprising the boolean AND of two FilterOperations
     //====================================================================
     public static class AndOp extends FilterOperation {
         /**
          * Fixed so that serialized operations stay readable after the class changes.
          */
         final static long serialVersionUID = 7605307280384227120l;
         FilterOperation _left;
         FilterOperation _right;

         private AndOp() {}

         public AndOp(FilterOperation left, FilterOperation right) {
             _left = left;
             _right = right;
         }

         public boolean evaluate(String name) {
             return (_left.evaluate(name) && _right.evaluate(name));
         }

         // Two operations must follow the operator in 'thisElement'
         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             // The left operand is the sub-expression nearest the operator in the list and is read
             // first. evaluate() runs it first and skips the right one when the left already
             // decides the result.
             FilterOperation leftOp = processNextOperation(thisElement, index);
             FilterOperation rightOp = processNextOperation(thisElement, index);

             return new AndOp(leftOp, rightOp);
         }

         public String toString() {
           return _left + " AND " + _right;
         }

       /**
        * Children are reduced first so that their constants can decide this node. This overwrites
        * _left and _right, so it may only run on instances built by create(), never on the shared
        * prototypes. Example: AND(TRUE, HAS x) reduces to HAS x, and AND(FALSE, HAS x) to FALSE.
        */
       public FilterOperation reduce() {
         _left = _left.reduce();
         _right = _right.reduce();
         try {
           if (this.earlyEval()) {
             return new TrueOp();
           }
           else return new FalseOp();
         } catch (NotSupportedException nse) {
           // we couldn't get a boolean; drop a side that is statically true
           try {
             if (_left.earlyEval()) { // left is true, so ignore it
               return _right;
             }
           } catch (NotSupportedException nse1) { // not static, continue
           }
           try {
             if (_right.earlyEval()) {
               return _left;
             }
           } catch (NotSupportedException nse1) {
             // continue
           }
           return this;
         }
       }

       /**
        * Known true only if both sides are known true, and known false as soon as one side is
        * known false, even when the other side has no static value. Otherwise it throws.
        */
       public boolean earlyEval() throws NotSupportedException {
         Boolean leftEval = null;
         Boolean rightEval = null;
         try {
           leftEval = new Boolean(_left.earlyEval());
         } catch (NotSupportedException nse) { }
         try {
           rightEval = new Boolean(_right.earlyEval());
         } catch (NotSupportedException nse) { }
         if (leftEval != null && leftEval.booleanValue() &&
             rightEval != null && rightEval.booleanValue()) {
           return true;
         } else if ((leftEval != null && !leftEval.booleanValue()) || (rightEval != null && !rightEval.booleanValue())) {
           return false;
         } else {
           throw new NotSupportedException();
         }
       }
     }

     //====================================================================
     // A FilterOperation comprising the boolean OR of two FilterOperations
     //====================================================================
     public static class OrOp extends FilterOperation {
         final static long serialVersionUID = -2767285722500527283l;
         FilterOperation _left;
         FilterOperation _right;

         private OrOp() {}

         public OrOp(FilterOperation left, FilterOperation right) {
             _left = left;
             _right = right;
         }

         public boolean evaluate(String name) {
             return (_left.evaluate(name) || _right.evaluate(name));
         }

         // Two operations must follow the operator in 'thisElement'
         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             FilterOperation leftOp = processNextOperation(thisElement, index);
             FilterOperation rightOp = processNextOperation(thisElement, index);

             return new OrOp(leftOp, rightOp);
         }

         public String toString() {
           // The null checks cover the shared prototypes, whose operands are never set.
           if (_left != null && _right!=null) {
             return _left + " OR " + _right;
           } else {
             return "OR";
           }
         }

       /**
        * Example: OR(FALSE, HAS x) reduces to HAS x, and OR(TRUE, HAS x) to TRUE.
        */
       public FilterOperation reduce() {
         _left = _left.reduce();
         _right = _right.reduce();
         try {
           if (this.earlyEval()) {
             return new TrueOp();
           }
           else return new FalseOp();
         } catch (NotSupportedException nse) {
           // we couldn't get a boolean; drop a side that is statically false
           try {
             if (!_left.earlyEval()) { // left is false, so just eval the right
               return _right;
             }
           } catch (NotSupportedException nse1) { // not static, continue
           }
           try {
             if (!_right.earlyEval()) {
               return _left;
             }
           } catch (NotSupportedException nse1) {
             // continue
           }
           return this;
         }
       }

       /**
        * Known true when either side is known true, and known false only when both sides are known
        * false.
        */
       public boolean earlyEval() throws NotSupportedException {
         Boolean leftEval = null;
         Boolean rightEval = null;
         try {
           leftEval = new Boolean(_left.earlyEval());
         } catch (NotSupportedException nse) { }
         try {
           rightEval = new Boolean(_right.earlyEval());
         } catch (NotSupportedException nse) { }
         if ((leftEval != null && leftEval.booleanValue()) || (rightEval != null && rightEval.booleanValue())) {
           return true;
         } else if ((leftEval != null && !leftEval.booleanValue()) && (rightEval != null && !rightEval.booleanValue())) {
           return false;
         } else {
           throw new NotSupportedException();
         }
       }
     }

     //====================================================================
     // A FilterOperation comprising the boolean NOT of a FilterOperation.
     //====================================================================
     public static class NotOp extends FilterOperation {
         final static long serialVersionUID = -1826917085479565793l;
         FilterOperation _right;

         private NotOp() {}

         public NotOp(FilterOperation right) {
             _right = right;
         }

         public boolean evaluate(String name) {
             return !_right.evaluate(name);
         }

         // One operation must follow the operator in 'thisElement'
         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             FilterOperation rightOp = processNextOperation(thisElement, index);

             return new NotOp(rightOp);
         }

         public String toString() {
           if (_right != null) {
             return "NOT " + _right;
           } else {
             return "NOT";
           }
         }

       /**
        * Example: NOT(TRUE) becomes FALSE. Otherwise this node is kept, with its operand possibly
        * reduced.
        */
       public FilterOperation reduce() {
         _right = _right.reduce();
         try {
           if (this.earlyEval()) {
             return new TrueOp();
           }
           else return new FalseOp();
         } catch (NotSupportedException nse) {
           return this;
         }
       }

       /**
        * Throws whenever the operand has no static value, which makes reduce() keep this node.
        */
       public boolean earlyEval() throws NotSupportedException {
         return !_right.earlyEval();
       }
     }

     //====================================================================
     // Returns true if a device has a node at 'attribute' that, when
     // treated as a string, contains the IP address given in 'addressString
     //====================================================================
     public static class ContainsIpAddressOp extends FilterOperation {
         final static long serialVersionUID = -6987448659001844767l;
         String _attribute;
         String _addressString;
         Address _address;

         private ContainsIpAddressOp() {}

         public ContainsIpAddressOp(String addressString, String attribute)
             throws NotSupportedException {
             _addressString = addressString;
             _attribute = attribute;
             try {
                 // A "/" or "-" marks a block or range of addresses. Anything else is parsed as a
                 // single address.
                 if ( (addressString.indexOf("/") != -1) ||
                     (addressString.indexOf("-") != -1)) {
                     _address = new MultipleIpAddressProducer(_addressString,
                         null, null);
                 }
                 else {
                     _address = new SingleIpAddressProducer(_addressString, null,
                         null);
                 }
             }
         catch (NumberFormatException nfe) {
             // A parse failure becomes NotSupportedException, so one bad address makes the whole
             // filter fail to parse.
             log.write("device.filter", Severity.ERROR,
                       "ContainsIpAddressOp() caught bogus address " + _addressString);
             throw new NotSupportedException();
         }
         catch (java.util.NoSuchElementException nsee) {
             log.write("device.filter", Severity.ERROR,
                       "ContainsIpAddressOp() caught bogus address " + _addressString);
             throw new NotSupportedException();
         }
        }

         public boolean evaluate(String name) {
             boolean retval = false;

             try {
                 // A device that is not in the store makes this operation false rather than
                 // failing the whole evaluation.
                 Element prodElement = ObjectStore.getElement(name);

                 retval = process(prodElement,
                                  name,
                                  _attribute,
                                  new ElementComparator() {
                   public boolean compare(Element element) {
                     // _address.contains() should return yes if the address
                     // in element is contained within _address, e.g. a host
                     // address inside the range that _address describes
                     boolean retval = false;
                     retval = _address.contains(element.stringValue());

                     return retval;
                   }
                 });
             }
             catch (NoSuchElementException nsee) {
                 retval = false;         // Just return false if the element doesn't exist
             }
             catch (ObjectStoreException obse) {
                 retval = false;
             }
             return retval;
         }

         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             String addressString;
             String attributeName;

             addressString = processNextOperand(thisElement, index);
             attributeName = processNextOperand(thisElement, index);

             return new ContainsIpAddressOp(addressString, attributeName);
         }

         public String toString() {
           String returnVal = "CONTAINSIPADDRESS";
           if (_attribute != null && _addressString != null) {
             returnVal = _attribute + " " + returnVal + " " + _addressString;
           }
           return returnVal;
         }
     }

     //====================================================================
     // Returns true if a device has a node at 'attribute' that, when
     // treated as a string, regular expression matches 'regExp'.  The
     // regExp is treated as a case-insensitive Perl 5 regular expression;
     // "TRUE" and "FALSE" are compared against the boolean value first.
     //====================================================================
     public static class EqualOp extends FilterOperation {
         final static long serialVersionUID = 586257356883643748l;
         String _attribute;
         Pattern _pattern;

         private EqualOp() {}

         public EqualOp(String regExp, String attribute) throws NotSupportedException {
             _attribute = attribute;
             try {
                 _pattern = new Perl5Compiler().compile(regExp, Perl5Compiler.CASE_INSENSITIVE_MASK);
             }
             catch (MalformedPatternException mpe) {
               log.write("device.filter", Severity.ERROR,
                         regExp + " is not a valid Perl 5 regular expression (sez EqualOp())");
               throw new NotSupportedException(regExp +
                                               " is not a valid Perl 5 regular expression (sez EqualOp())");
             }
         }

         public boolean evaluate(String name) {
             boolean retval = false;

             try {
                 Element prodElement = ObjectStore.getElement(name);

                 retval = process(prodElement,
                                  name,
                                  _attribute,
                                  new ElementComparator() {
                         public boolean compare(Element element) {
                             try {
                               // The special case applies only when the pattern text is exactly
                               // "TRUE" or "FALSE". A non-boolean element falls back to the regex,
                               // which is case-insensitive and so also matches the string "true".
                               if ("TRUE".equals(_pattern.getPattern())){
                                 return element.booleanValue();
                               } else if ("FALSE".equals(_pattern.getPattern())){
                                 return !element.booleanValue();
                               }
                             }
                             catch (NotSupportedException nse) {
                               // not a boolean element, use its string value
                             }

                             // matches() must match the whole string value, so "eth" does not
                             // match "eth0"; "eth.*" does.
                             return new Perl5Matcher().matches(element.stringValue(), _pattern);
                         }
                 });
             }
             catch (NoSuchElementException nsee) {
                 retval = false;         // Just return false if the element doesn't exist
             }
             catch (ObjectStoreException obse) {
                 retval = false;
             }
             return retval;
         }

         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             String regExp;
             String attributeName;

             // The pattern is the token just before the operator and the attribute the one before
             // that, as in ["name", "r.*", "EQUAL"].
             regExp = processNextOperand(thisElement, index);
             attributeName = processNextOperand(thisElement, index);

             return new EqualOp(regExp, attributeName);
         }


         public String toString() {
           String returnVal = "EQUAL";
           if (_attribute != null && _pattern != null) {
             returnVal = _attribute + " " + returnVal + " "
               + _pattern.getPattern();
          }
          return returnVal;
         }
     }  // class EqualOp

     //====================================================================
     // Returns false if a device has a node at 'attribute' that, when
     // treated as a string, regular expression matches 'addressString'.  The
     // addressString is treated as a case-insensitive Perl 5 regular
     // expression; "TRUE" and "FALSE" are compared against the boolean value first.
     //====================================================================
     public static class NotEqualOp extends FilterOperation {
         final static long serialVersionUID = 7167671363786462618l;
         String _attribute;
         String _value;
         Pattern _pattern;

         private NotEqualOp() {}

         public NotEqualOp(String addressString, String attribute) {
             _value = addressString;
             _attribute = attribute;
             try {
                 _pattern = new Perl5Compiler().compile(addressString, Perl5Compiler.CASE_INSENSITIVE_MASK);
             }
             catch (MalformedPatternException mpe) {
               log.write("device.filter", Severity.ERROR,
                         addressString + " is not a valid Perl 5 regular expression (sez NotEqualOp())");
               throw new NotSupportedException(addressString + " is not a valid Perl 5 regular expression (sez NotEqualOp())");
             }
         }

         /**
          * A missing path gives false here, so NOT EQUAL x differs from NOT (EQUAL x), which is
          * true for devices that lack the attribute.
          */
         public boolean evaluate(String name) {
             boolean retval = false;

             try {
                 Element prodElement = ObjectStore.getElement(name);
                 retval = process(prodElement, name,  _attribute, new
                     ElementComparator() {
                         public boolean compare(Element element) {
                             try {
                               if ("TRUE".equals(_pattern.getPattern())){
                                 return !element.booleanValue();
                               } else if ("FALSE".equals(_pattern.getPattern())){
                                 return element.booleanValue();
                               }
                             }
                             catch (NotSupportedException nse) {
                               // not a boolean element, use its string value
                             }

                             // Same whole-string rule as EqualOp. Example: the value "eth0"
                             // against the pattern "eth" counts as not equal.
                             return !new Perl5Matcher().matches(element.stringValue(), _pattern);
                         }
                     });
             }
             catch (NoSuchElementException nsee) {
                 retval = false;         // Just return false if the element doesn't exist
             }
             catch (ObjectStoreException obse) {
                 retval = false;
             }

             return retval;
         }

         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             String regExp;
             String attributeName;

             regExp = processNextOperand(thisElement, index);
             attributeName = processNextOperand(thisElement, index);

             return new NotEqualOp(regExp, attributeName);
         }


         public String toString() {
           String returnVal = "NOT EQUAL";

           if (_attribute != null && _value != null) {
             returnVal = _attribute + " " + returnVal + " " + _value;
           }
          return returnVal;
         }
     }

     //====================================================================
     // Returns true if a device has a node at 'attribute'.  With a "*" in
     //       the path, a node beneath any of the matching children is enough.
     //====================================================================
     public static class HasOp extends FilterOperation {
         final static long serialVersionUID = 4913103414781627665l;
         String _attribute;

         private HasOp() {}

         public HasOp(String attribute) {
             _attribute = attribute;
         }

         public boolean evaluate(String name) {
             boolean retval = false;

             try {
                 Element prodElement = ObjectStore.getElement(name);
                 retval = process(prodElement, name,
                                  _attribute, new ElementComparator() {
                         public boolean compare(Element element) {
                             // The comparator is reached only when every path step resolved, so
                             // the result says whether the path exists. With "*" in the path, a
                             // match under any one child is enough.
                             boolean retval = true;

                             // Since the attribute exists, return true, regardless

                             return retval;
                         }
                     });
             }
             catch (NoSuchElementException nsee) {
                 retval = false;         // Just return false if the element doesn't exist
             }
             catch (ObjectStoreException obse) {
                 retval = false;
             }
             return retval;
         }

         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             String attributeName;

             attributeName = processNextOperand(thisElement, index);

             return new HasOp(attributeName);
          }

         public String toString() {
           String returnVal = "HAS";

           if (_attribute != null) {
             returnVal += " " + _attribute;
           }
          return returnVal;
         }
     }

     //====================================================================
     // Base class for operations that compare the node at 'attribute'
     //       numerically with 'value'
     //====================================================================
     abstract public static class ComparisonOp extends FilterOperation {
         String _attribute;
         double _value;
         ElementComparator _comparator;
         String _displayName;

         private ComparisonOp() {}

         private ComparisonOp(String value, String attribute, String name) {
            try {
              // Parsed as a double, so "1e3" and "-2.5" are accepted, and "NaN" yields a value
              // that compares false against every element.
              Double tempVal = new Double(value);
              _value = tempVal.doubleValue();
            }
            catch (NumberFormatException nfe) {
              throw new NotSupportedException("Operand '" + value +
                                              "' should be a numerical value.");
            }
            _attribute = attribute;
            _displayName = name;
          }


          public boolean evaluate(String name) {
             boolean retval = false;

             try {
                 retval = process(ObjectStore.getElement(name), name,
                                  _attribute, _comparator);
             }
             catch (NoSuchElementException nsee) {
                 retval = false;         // Just return false if the element doesn't exist
             }
             catch (ObjectStoreException obse) {
                 retval = false;
             }
             return retval;
         }

         public String toString() {
           String returnVal = _displayName;
           if (_attribute != null) {
             // _value prints as a double, so the operand "5" shows as "5.0".
             returnVal = _attribute + " " + returnVal + " " + _value;
           }
          return returnVal;
         }
     }  // class ComparisonOp

     //====================================================================
     // Returns true if a device has a node at 'attribute' that is numerically
     //       greater than 'value'
     //====================================================================
     public static class GreaterThanOp extends ComparisonOp implements ElementComparator {
         final static long serialVersionUID = -8810006356046742903l;

         private GreaterThanOp() {super();}

         public GreaterThanOp(String value, String attribute) {
             super(value, attribute, "GT");
             // The operation is its own comparator. The prototypes built with super() leave
             // _comparator null and serve only to call create().
             _comparator = this;
         }

         public boolean compare(Element element) {
             boolean retval = false;

             try {
                 // An element without a number value gives false rather than an error. Example: GT
                 // 10 is true for 12 and false for "n/a".
                 retval = element.numberValue().doubleValue() > _value;
             }
             catch (Exception nse) {
                 retval = false;
             }

             return retval;
         }


         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             String attributeName;
             String value;

             // The value is the token just before the operator and the attribute the one before
             // that, as in ["cpu.load", "80", "GT"].
             value = processNextOperand(thisElement, index);
             attributeName = processNextOperand(thisElement, index);

             return new GreaterThanOp(value, attributeName);
         }



     }

     //====================================================================
     // Returns true if a device has a node at 'attribute' that is numerically
     //       greater than or equal to 'value'
     //====================================================================
     public static class GreaterThanEqualOp extends ComparisonOp implements ElementComparator {
         final static long serialVersionUID = 6926023930484325401l;

         private GreaterThanEqualOp() {super();}

         public GreaterThanEqualOp(String value, String attribute) {
             super(value, attribute, "GTE");
             _comparator = this;
         }

         public boolean compare(Element element) {
             boolean retval = false;

             try {
                 retval = element.numberValue().doubleValue() >= _value;
             }
             catch (Exception nse) {
                 retval = false;
             }

             return retval;
         }


         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             String attributeName;
             String value;

             value = processNextOperand(thisElement, index);
             attributeName = processNextOperand(thisElement, index);

             return new GreaterThanEqualOp(value, attributeName);
         }


     }

     //====================================================================
     // Returns true if a device has a node at 'attribute' that is numerically
     //       less than 'value'
     //====================================================================
     public static class LessThanOp extends ComparisonOp implements ElementComparator {
         final static long serialVersionUID = -4715481806093355111l;

         private LessThanOp() {super();}

         public LessThanOp(String value, String attribute){
           super(value, attribute, "LT");
           _comparator = this;
         }

         public boolean compare(Element element) {
             boolean retval = false;

             try {
                 retval = element.numberValue().doubleValue() < _value;
             }
             catch (Exception nse) {
                 retval = false;
             }

             return retval;
         }


         public FilterOperation create(ListElem thisElement, int[] index) throws
             NotSupportedException {
             String attributeName;
             String value;

             value = processNextOperand(thisElement, index);
             attributeName = processNextOperand(thisElement, index);

             return new LessThanOp(value, attributeName);
         }


     }

     //====================================================================
     // Returns true if a device has a node at 'attribute' that is numerically
     //       less than or equal to 'value'
     //====================================================================
     public static class LessThanEqualOp extends ComparisonOp implements ElementComparator {
         final static long serialVersionUID = 1208185605090719917l;

         private LessThanEqualOp() {super();}

         public LessThanEqualOp(String value, String attribute) {
           super(value, attribute, "LTE");
           _comparator = this;
         }


         public FilterOperation create(ListElem thisElement, int[] index) {
             String attributeName;
             String value;

             value = processNextOperand(thisElement, index);
             attributeName = processNextOperand(thisElement, index);

             return new LessThanEqualOp(value, attributeName);
         }

       public boolean compare(Element element) {
         boolean retval = false;

         try {
           retval = element.numberValue().doubleValue() <= _value;
         }
         catch (Exception nse) {
           retval = false;
         }
         return retval;
       }


     }

     //====================================================================
     // Returns true if the current element is the one given.
     //====================================================================
     public static class DeviceOp extends FilterOperation {
         final static long serialVersionUID = -8046021591790795902l;
         String _device;

         private DeviceOp() {}

         public DeviceOp(String device) {
             _device = device;
         }

         public boolean evaluate(String name) {
           // Compares the full path built in evaluateCriteria, exactly and case-sensitively, so
           // the operand must include the root: "globals.devices.r1", not "r1".
           if (name.equals(_device)){
             return true;
           } else {
             return false;
           }
         }

         // One operand, the device name, must follow the operator in 'thisElement'
         public FilterOperation create(ListElem thisElement, int[] index) {
             // Consumes exactly one token, the device path.
             String deviceName = processNextOperand(thisElement, index);

             return new DeviceOp(deviceName);
         }

         public String toString() {
           String returnVal = "DEVICE";
           if (_device != null) {
             returnVal = returnVal + " " + _device;
           }
          return returnVal;
         }
     }

     // Unimplemented placeholder operation; never matches.
     public static class MemberOfOp extends FilterOperation {
         final static long serialVersionUID = 3984537990381047470l;

         private MemberOfOp() {}

         public boolean evaluate(String name) {
             boolean retval = false;
             return retval;
         }

         public FilterOperation create(ListElem thisElement, int[] index) {
           return null;
         }


         public String toString() {
           String returnVal = null;
           return returnVal;
         }
       }
}
