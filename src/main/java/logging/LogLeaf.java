/*
 * A handler at the end of a chain that also takes named string settings.
 */
package logging;

interface LogLeaf extends LogItemHandler {
   public void setAttributes(String attribute, String attrVal)
      throws LogArchiveException;
}
