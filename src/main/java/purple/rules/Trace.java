/*
 * Rule operation that reads and changes the Debug tracing setup. The first list element names a
 * command, matched case-insensitively, and later elements carry its arguments. Get commands return
 * the host, the port or the category names. Set commands update Debug and return the null element,
 * as does an unrecognised command.
 */
package purple.rules;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NullElem;
import core.OperationElem;
import core.StringElem;

import java.util.Enumeration;

import util.Debug;

/**
 * A class that configures tracing
 */
public class Trace extends OperationElem{
    
    /**
     * No fixed parameters, so eval uses the arguments it is called with.
     */
    public Trace(){
        _params = null;
    }

    public Trace(ListElem params){
        _params = params;
    }

    public Element eval(Element context, ListElem name) {
        // A non-empty list given to the constructor replaces the call-time arguments; an empty
        // fixed list falls back to them.
        if(_params != null && _params.getNumChildren() > 0){
            name = _params;
        }
        
        Element result = NullElem.getInstance();
        String command = name.getChild(0).stringValue();

        if("getHost".equalsIgnoreCase(command)){
            String hostName = Debug.getHost();
            // A missing host is reported as an empty string rather than a null.
            result = new StringElem(hostName == null ? "" : hostName);

        }else if("setHost".equalsIgnoreCase(command)){
            // set a new tracing host
            String hostName = name.getChild(1).stringValue();
            Debug.setHost(hostName);

        }else if("getPort".equalsIgnoreCase(command)){
            result = new IntegerElem(Debug.getPort());

        }else if("setPort".equalsIgnoreCase(command)){
            // set a new port for the tracing host
            int newPort = name.getChild(1).intValue();
            Debug.setPort(newPort);

        }else if("getCategories".equalsIgnoreCase(command)){
            // Packs the category names into sublists of three. Seven categories, for example, give
            // sublists of 3, 3 and 1, and no categories give an empty outer list.
            Enumeration categories = Debug.enumerateKeysWithDesc();
            ListElem listOfLists = new ListElem();
            ListElem list = null;
            boolean newList = true;
            
            while(categories.hasMoreElements()){
                if(newList){
                    list = new ListElem();
                    listOfLists.add(list);
                    newList = false;
                }
                
                String category = ( String ) categories.nextElement();

                // Null entries become empty strings, so every slot holds a StringElem.
                if ( null == category)
                  category = "";
                  

                list.add(new StringElem(category ));
                // put 3 per list:
                newList = ((list.getNumChildren() % 3) == 0);
            }
            return listOfLists;

        }else if("setCategory".equalsIgnoreCase(command)){
            
            String category = name.getChild(1).stringValue();
            String traceLevel = name.getChild(2).stringValue();

            // A level that is a prefix of "deferred", such as "def", removes the category's key
            // instead of setting a level.
            if ("deferred".startsWith(traceLevel)) {
              Debug.removeTraceKey(category);
            }
            else {
              Debug.setTraceKey(category, traceLevel);
            }
            
        }else if("setCategories".equalsIgnoreCase(command)){

          // Arguments after the command are read as category/level pairs, and each pair is handled
          // like setCategory.
          Enumeration children = name.getChildren();
          // skip past the command
          children.nextElement();
            
          while(children.hasMoreElements()){
              String category = ((StringElem)children.nextElement()).stringValue();
              String traceLevel = ((StringElem)children.nextElement()).stringValue();

              if ("deferred".startsWith(traceLevel)) {
                Debug.removeTraceKey(category);
              }
              else {
                Debug.setTraceKey(category, traceLevel);
              }
          }
          return result;
      }

        return result;
    }
    
    private final ListElem _params;
}
