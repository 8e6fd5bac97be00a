/*
 * A lazily evaluated element that resolves the name given at construction and returns a clone of
 * the first match. It tries the global store, then the children of the evaluating element, then
 * the children of its parent.
 */
package util;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import logging.Severity;
import logging.log;

public final class AliasMe extends LazyEvalElem
{
    private String _elementToAlias = "";

    public Element eval(Element self, ListElem args)
    {
        Element alias = null;

        try
        {
            alias = (Element) ObjectStore.getElement("globals." + _elementToAlias).clone();
        }
        catch (NoSuchElementException e)
        {
	}

        // Each fallback runs only while nothing has been found, so a global entry wins over a
        // child of self, which wins over a sibling.
        if (alias == null)
        {
            try
            {
                alias = (Element) self.getChild(_elementToAlias).clone();
            }
            catch (NoSuchElementException e)
            {
	    }
        }

        if (alias == null)
        {
            try
            {
                alias = (Element) self.getParent().getChild(_elementToAlias).clone();
            }
            catch (NoSuchElementException e)
            {
	    }
        }

        if (alias == null)
        {
            alias = ExceptionElem.getNoSuchElementException();
            log.write("core", Severity.WARNING, "Could not find alias for: " + _elementToAlias);
        }

        // The result, including the not-found exception element, is stored on self under this
        // element's own name.
        self.addChild(getName(), alias);
        return alias;
    }

    public AliasMe (ListElem args)
    {
        super();

        try
        {
            // Only the first argument is used; on any failure the error is logged and the name
            // keeps its initial value.
            _elementToAlias = args.getChild(0).stringValue();
        }
        catch (Exception e)
        {
            log.write("core", Severity.ERROR, "Unable to get Element to alias", e);
        }
    }
}
