/*
 * Builds a map of named operations that let scripts read and change the object store through path
 * tokens, and stores that map as the "javascript" attribute each time it is evaluated. Each
 * operation consumes its arguments by removing them from the front of the params list, so argument
 * order matters. A token becomes a store element either by a plain path lookup or by evaluating
 * the path from the root with arguments. call turns its result back into a token by walking
 * parents up to the root, and falls back to an externalized copy when that walk fails. The
 * listener operations register and unregister remote listeners with SydaVel.
 */
package brinolin;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import sydavel.parser.SydaVel;
import sydavel.parser.ExternalizedElement;
import sydavel.rmi.RMISydaVelListener;

import java.rmi.RemoteException;
import java.util.Enumeration;

public class JavaScript extends OperationElem
{
    /**
     * Captured once when the class loads; getTokenFromElement compares parents to this exact
     * instance by identity.
     */
    private static Element rootElement = ObjectStore.getRoot();

    public JavaScript()
    {
    }

    public Element eval(Element self, ListElem params)
    {
        // A new map is built on every eval, and setting the attribute replaces whatever map was
        // stored before.
        MapElem jsLibrary = new MapElem();

        jsLibrary.addChild("has", new has());
        jsLibrary.addChild("put", new put());
        jsLibrary.addChild("delete", new delete());
        jsLibrary.addChild("call", new call());
        jsLibrary.addChild("getIds", new getIds());
        jsLibrary.addChild("getName", new getName());
        jsLibrary.addChild("addListener", new addListener());
        jsLibrary.addChild("removeListener", new removeListener());
        jsLibrary.addChild("getRoot", new getRoot());
        ObjectStore.setAttribute("", "javascript", jsLibrary);
        return jsLibrary;
    }

    private Element getElementFromToken(ElementToken elementToken)
    {
        return ObjectStore.getElement((String)elementToken.objectValue());
    }

    private Element getEvaluatedElementFromToken(ElementToken elementToken, ListElem params)
    {
        // Unlike getElementFromToken, this evaluates the path starting at the root and passes
        // params to the evaluation.
        return ObjectStore.evalElement(rootElement, (String)elementToken.objectValue(), params);
    }

    /**
     * Prepends each ancestor's name until the parent is rootElement, so the root's own name is
     * left out; e.g. element "b" under "a", where "a" sits directly under the root, gives "a.b".
     * Throws ObjectStoreException if the parent chain reaches null first.
     */
    private ElementToken getTokenFromElement(Element element)
    {

        Element parentElement;
        Element currentElement = element;
        String handle = element.getName();
        while ((parentElement = currentElement.getParent()) != rootElement)
        {
            if (parentElement == null)
            { throw new ObjectStoreException(); }
            handle = parentElement.getName() + "." + handle;
            currentElement = parentElement;
        }
        return new ElementToken(handle);
    }

    private class has extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            // Arguments are the token, then the attribute name; each removeChild(0) shifts the
            // rest down, so both reads use index 0.
            ElementToken elementToken = (ElementToken)params.removeChild(0);
            Element element = getElementFromToken(elementToken);
            String attributeName = params.removeChild(0).stringValue();
            return element.hasChild(attributeName) ? BooleanElem.TRUE : BooleanElem.FALSE;
        }
    }

    private class put extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            ElementToken elementToken = (ElementToken)params.removeChild(0);
            // The target is obtained by evaluating the token with no arguments, not by a plain
            // lookup.
            Element element = getEvaluatedElementFromToken(elementToken, null);
            String attributeName = params.removeChild(0).stringValue();
            Element value = params.removeChild(0);
            element.addChild(attributeName, value);
            return NullElem.getInstance();
        }
    }

    private class delete extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            ElementToken elementToken = (ElementToken)params.removeChild(0);
            Element element = getElementFromToken(elementToken);
            String attributeName = params.removeChild(0).stringValue();
            element.removeChild(attributeName);
            return NullElem.getInstance();
        }
    }

    private class call extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            ElementToken elementToken = (ElementToken)params.removeChild(0);
            // Whatever is left in params after the token is removed is passed as the call's
            // arguments.
            Element element = getEvaluatedElementFromToken(elementToken, params);
            try
            {
                return getTokenFromElement(element);
            }
            catch (ObjectStoreException e)
            {
                // A result that cannot be reached from the root is returned in externalized form
                // instead of as a token.
                return element.externalize(null);
            }
        }
    }

    private class getIds extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            ElementToken elementToken = (ElementToken)params.removeChild(0);
            Element element = getElementFromToken(elementToken);
            Enumeration enumChild = element.getChildNames();
            // The array is sized from getNumChildren and filled from the name enumeration, so both
            // must report the same count.
            Object[] childs = new Object[element.getNumChildren()];
            int i = 0;
            while (enumChild.hasMoreElements())
            {
                childs[i++] = enumChild.nextElement();
            }
            return new ObjectElem(childs);

        }
    }

    private class getName extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            ElementToken elementToken = (ElementToken)params.removeChild(0);
            Element element = getElementFromToken(elementToken);
            return new StringElem(ObjectStore.getName(element));
        }
    }

    private class addListener extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            // The single argument's object value must be an RMISydaVelListener, or the cast throws
            // ClassCastException.
            RMISydaVelListener externalizedElem = (RMISydaVelListener)params.removeChild(0).objectValue();
            SydaVel.addListener(externalizedElem);
            return NullElem.getInstance();
        }
    }

    private class removeListener extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            RMISydaVelListener externalizedElem = (RMISydaVelListener)params.removeChild(0).objectValue();
            SydaVel.removeListener(externalizedElem);
            return NullElem.getInstance();
        }
    }

    private class getRoot extends OperationElem
    {
        public Element eval(Element self, ListElem params)
        {
            try
            {
                // If building the externalized root throws RemoteException, the result is an
                // ObjectElem wrapping null.
                ExternalizedElement root = new ExternalizedElement("root", rootElement);
                return new ObjectElem(root);
            }
            catch (RemoteException re)
            {
                return new ObjectElem(null);
            }
        }
    }
}
