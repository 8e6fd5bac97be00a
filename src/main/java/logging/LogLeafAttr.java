/*
 * A fixed set of attribute names for leaf handlers; the private constructor limits instances to
 * the four constants.
 */
package logging;

class LogLeafAttr {
   static final LogLeafAttr MAX_FILE_SIZE = new LogLeafAttr("MAXFILESIZE");
   static final LogLeafAttr FILE_NAME = new LogLeafAttr("FILENAME");
   static final LogLeafAttr CLEAN_LOG = new LogLeafAttr("CLEANLOG");
   static final LogLeafAttr TRUNC_PER = new LogLeafAttr("TRUNCPER");

   private String _attribute;

   protected String getAttribute() {
      return _attribute;
   }

   /**
    * Overloads rather than overrides Object.equals, comparing the stored name with a string; a
    * null argument gives false.
    */
   protected boolean equals(String otherAttr) {
      return _attribute.equals(otherAttr);
   }

   public String toString() {
      return new StringBuffer()
                    .append("LogLeaf Attribute ")
                    .append(_attribute).toString();
   }

   private LogLeafAttr(String attribute) {
      _attribute = attribute;
   }
}
