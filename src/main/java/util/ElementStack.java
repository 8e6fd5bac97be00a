/*
 * Keeps a last-in, first-out stack of elements, each pushed with a one-byte tag and handed back as
 * a DecoratedElement by pop and peek.
 */
package util;

import core.Element;

import java.util.EmptyStackException;
import java.util.Stack;

public final class ElementStack
{
    public ElementStack()
    {
    	// Leaves six null entries under anything pushed, so pop and peek return null for them
    	// before EmptyStackException is thrown.
    	_stack.setSize( 6 );
    }

    public void push( byte tag, Element element )
    {
        _stack.push( new DecoratedElement( tag, element ));
    }

    public DecoratedElement pop()        throws EmptyStackException {
        return (DecoratedElement)_stack.pop();
    }

    public DecoratedElement peek()        throws EmptyStackException {
        return (DecoratedElement)_stack.peek();
    }

    public void finalize() {
        _stack = null;
    }    

    /** private data */
    private Stack _stack = new Stack();

};
