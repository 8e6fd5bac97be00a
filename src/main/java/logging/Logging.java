/*
 * Runs a logging-control operation and returns its result as an element. The first child of the
 * argument list names the operation, matched without regard to case, and the remaining children
 * supply its values: a flag, a severity name, or category and status pairs. The argument list is
 * the one passed to eval, unless the constructor was given a non-empty list, which then overrides
 * it on every call. The operations then act on log: queries return a BooleanElem, StringElem or
 * ListElem, while setters and unrecognised names return the NullElem instance.
 */
package logging;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;
import core.StringElem;

import java.util.Enumeration;

public class Logging extends OperationElem
{
    /*
    Extension of the core.OperationElem class for logging-support
    operators.
    */
    
    // data members
    
    // - private
    private final ListElem _params;
    
    // member methods
    
    //! (OVERRIDE) Evaluate the operator applied to this expression.
    /*!
    \param data A data element.
    
    \param elem A list element.
    
    \return The element of this logging operator.
    */
    public Element eval(Element data, ListElem elem)
    {
        // The reference passed (i.e. elem) isn't necessarily
        // the one to use.  So, have a reference defined as well.
        ListElem nextElem = elem;
        
        // A constructor list that is null or has no children falls back to the eval argument, so
        // an instance built with the default constructor always reads from elem.
        if (_params != null)
        {
            // parameters given at construction take precedence
	        if (_params.getNumChildren() > 0)
	        {
	            nextElem = _params;
	        }
	    }
        
        // Stays the result for every setter and for any unrecognised operation name; only the
        // query branches replace it.
        Element tempElem = NullElem.getInstance();
        
        // which operation is wanted?
        String operation = nextElem.getChild(0).stringValue();
        
        // testing the overall status of logging
        if ("isEnabled".equalsIgnoreCase(operation))
        {
	        tempElem = (log.isLoggingEnabled() ? BooleanElem.TRUE : BooleanElem.FALSE);
        }
        // invoking logging.setEnabled(true)
        else if ("setEnabled".equalsIgnoreCase(operation))
        {
	        boolean enable = nextElem.getChild(1).booleanValue();
	        
	        if (enable)
	        {
        	    log.enable();
        	}
        	else
        	{
        	    log.disable();
        	}
        }
        else if ("getSeverity".equalsIgnoreCase(operation))
        {
            tempElem = new StringElem(log.currentSeverityLevel().toString());
        }
        else if ("setSeverity".equalsIgnoreCase(operation))
        {
            // The name is lowercased and cut after its last dot, so "Severity.WARNING" becomes
            // "warning". This lets the strings produced by getPossibleLevels and Severity.toString
            // be passed straight back in.
            String levelName = (nextElem.getChild(1).stringValue()).toLowerCase();
            levelName = levelName.substring(levelName.lastIndexOf('.') + 1);
            
            // Matching is by prefix, so "warn" selects WARNING because
            // "warning".startsWith("warn") is true. An empty remainder, as from "Severity.",
            // matches the first test and selects CRITICAL. A name matching none of the four leaves
            // the level unchanged.
            if ("critical".startsWith(levelName))
            {
                log.setSeverityLevel(Severity.CRITICAL);
            }                
            else if ("error".startsWith(levelName))
            {
                log.setSeverityLevel(Severity.ERROR);
            }
            else if ("warning".startsWith(levelName))
            {
                log.setSeverityLevel(Severity.WARNING);
            }
            else if ("information".startsWith(levelName))
            {
                log.setSeverityLevel(Severity.INFORMATION);
            }                                   
        }
        else if ("getPossibleLevels".equalsIgnoreCase(operation))
        {
            // These four strings are exactly what Severity.toString yields for each constant.
            ListElem msgList = new ListElem();
        
            msgList.add(new StringElem("Severity.CRITICAL"));
            msgList.add(new StringElem("Severity.ERROR"));
            msgList.add(new StringElem("Severity.WARNING"));
            msgList.add(new StringElem("Severity.INFORMATION"));
        
            tempElem = msgList;
        }
        else if ("getCategories".equalsIgnoreCase(operation))
        {
            ListElem msgList = new ListElem();

            ListElem oneLine;
            String nextOne;
            // Entries are grouped into rows of at most three; for example, seven entries give rows
            // of 3, 3 and 1. A row is only started while elements remain, so no empty rows are
            // added.
            Enumeration enumer = log.enumerateCategoriesWithDesc();
            
            // group the enumerated values three per line
            while (enumer.hasMoreElements())
            {
                oneLine = new ListElem();
                
                for (int i = 0; i < 3; i++)
                {
                    if (enumer.hasMoreElements())
                    {	
	                    nextOne = ((String)enumer.nextElement());
	                    
	                    // Null entries become empty strings so that every row holds StringElem
	                    // values.
	                    if (nextOne == null)
	                        nextOne = "";
	                    
	                    oneLine.add(new StringElem(nextOne));
	                }
	                else
	                {
	                    break;
	                }
	            }
	            
                msgList.add(oneLine);
            }
            
            // Returns the list directly rather than through tempElem.
            return (msgList);
        }
        else if ("setCategory".equalsIgnoreCase(operation))
        {
            String category = nextElem.getChild(1).stringValue();
            String status = nextElem.getChild(2).stringValue();
            
            // Only the text after the first dot is passed on, so "cat.transport" yields
            // "transport". A category with no dot passes null.
            int i = category.indexOf(".");
            String catPassed = "";
            
            if (i == -1)
            {
                catPassed = null;
            }
            else
            {
                catPassed = category.substring(i + 1);
            }

            // Status is matched by prefix but with case kept, unlike operation names. For example,
            // "of" selects OFF, while "o" selects ON because that test comes first. An unmatched
            // status changes nothing.
            if ("on".startsWith(status))
            {
                log.setCategoryStatus(catPassed, LogCatState.ON);
            }
            else if ("off".startsWith(status))
            {
                log.setCategoryStatus(catPassed, LogCatState.OFF);
            }
            else if ("deferred".startsWith(status))
            {
                log.setCategoryStatus(catPassed, LogCatState.DEFERRED);
            }
        }
        else if ("setCategories".equalsIgnoreCase(operation))
        {
	        String category = null;
	        String status = null;
	        int i = 0;
	        String catPassed = "";
	        
            // The children after the operation name are read as alternating category and status
            // strings, each cast to StringElem. Each status is handled as in setCategory.
            Enumeration enumer = nextElem.getChildren();
            enumer.nextElement(); // ignore the identification
	        
	        while (enumer.hasMoreElements())
	        {
                category = ((StringElem)enumer.nextElement()).stringValue();
                
                i = category.indexOf(".");
                if (i == -1)
                {
                    catPassed = null;
                }
                else
                {
                    catPassed = category.substring(i + 1);
                }
                
	            status = ((StringElem)enumer.nextElement()).stringValue();
	            
	            if ("on".startsWith(status))
	            {
	                log.setCategoryStatus(catPassed, LogCatState.ON);
	            }
	            else if ("off".startsWith(status))
	            {
	                log.setCategoryStatus(catPassed, LogCatState.OFF);
	            }
	            else if ("deferred".startsWith(status))
	            {
	                log.setCategoryStatus(catPassed, LogCatState.DEFERRED);
	            }
	        }
        }
        
        return (tempElem);
    }//end eval()
    
    //! Default constructor.
    public Logging()
    {
        _params = null;
    }//End default constructor
    
    //! Reconfigurable constructor.
    /*!
    \param params A list of paramaters for this operation.
    */
    public Logging(final ListElem params)
    {
        _params = params;
    }//End reconfigurable constructor
}//End Logging class
