/*
 * Base for Elements that never have children: every child query, change and enumeration throws
 * NotSupportedException with a message naming the operation and the element's getFullName(). Most
 * of these methods are final so subclasses cannot add children, while hasChild, iterator and
 * getNumChildren stay overridable.
 */
package core;

import java.util.Enumeration;

/**
 * A base class for all <a href="Element.html">Elements</a>
 * which are not
 * <a href="NonterminalElem.html">NonterminalElem</a>s or
 * <a href="WrapperElem.html">WrapperElem</a>s.
 * This class does not support children; every operation
 * on children throws a NotSupportedException.
 *
 * @see NonterminalElem
 * @see WrapperElem
 */
public abstract class TerminalElem extends Element {
    /**
     * A fixed serialization ID keeps stored instances readable as long as later changes to the
     * class stay compatible.
     */
    static final long serialVersionUID = 8825871230342865649L;

    final Element getChildRaw(String requestedName)
            throws NoSuchElementException, NotSupportedException {
        // For getChildRaw("a") the message is "getChild(a) not supported on " followed by the full
        // name.
        throw new NotSupportedException("getChild(" + requestedName +
                                        ") not supported on " + getFullName());
    }

    final  Element getChildRaw(int index)
            throws NoSuchElementException, NotSupportedException {
        // The index form puts "int" straight after the number, so index 3 gives "getChild(3int)
        // not supported on ...".
        throw new NotSupportedException("getChild(" + index +
                                        "int) not supported on " + getFullName());
    }

    public boolean hasChild(String name) {
        // Throws instead of returning false, and has no throws clause, so NotSupportedException
        // must be unchecked; callers probing for a child must catch it.
        throw new NotSupportedException("hasChild(" + name +
                                        ") not supported on " + getFullName());
    } 

    public boolean hasChild(int index) {
        throw new NotSupportedException("hasChild(" + index +
                                        "int) not supported on " + getFullName());
    }

    /**
     * Callers walking any Element must expect this exception from a terminal rather than an empty
     * Enumeration.
     */
    public final Enumeration getChildren() throws NotSupportedException {
        throw new NotSupportedException("getChildren() not supported on " +
                                        getFullName());
    }

    public final Enumeration getChildNames() throws NotSupportedException {
        throw new NotSupportedException("getChildNames() not supported on " +
                                        getFullName());
    }

    /**
     * This is the only refusal here that carries no message.
     */
    public ElementIterator iterator(boolean readOnly) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public final Element addChild(String name, Element child)
            throws NotSupportedException {
        // The message lists the child before the name, the reverse of the parameter order.
        throw new NotSupportedException("addChild(" + child + ", " + name +
                                        ") not supported on " + getFullName());
    }

    public final Element addChild(int index, Element child)
            throws NotSupportedException {
        throw new NotSupportedException("addChild(" + child + ", " +
                                        index + ") not supported on " + getFullName());
    }

    public final void addChildren(NonterminalElem newChildren)
            throws NotSupportedException {
        throw new NotSupportedException("addChildren(NonterminalElem)" +
                                        " not supported on " + getFullName());
    }

    /**
     * The package-private counterpart of addChildren is refused too, so a terminal cannot donate
     * children to a NonterminalElem.
     */
    final void addChildrenTo(NonterminalElem newChildren)
            throws NotSupportedException {
        throw new NotSupportedException("addChildrenTo(NonterminalElem)" +
                                        " not supported on " + getFullName());
    }

    public final Element setChild(String name, Element child)
            throws NotSupportedException, NoSuchElementException {
        throw new NotSupportedException("setChild(" + child + ", " + name +
                                        ") not supported on " + getFullName());
    }

    public final Element setChild(int index, Element child)
            throws NotSupportedException, NoSuchElementException {
        throw new NotSupportedException("setChild(" + child + ", " + index +
                                        ") not supported on " + getFullName());
    }

    public final Element removeChild(String name)
            throws NotSupportedException, NoSuchElementException {
        throw new NotSupportedException("removeChild(" + name +
                                        ") not supported on " + getFullName());
    }

    public final Element removeChild(int index)
            throws NotSupportedException, NoSuchElementException {
        throw new NotSupportedException("removeChild(" + index +
                                        ") not supported on " + getFullName());
    }

    public final void removeChildren(NonterminalElem removeThese)
            throws NotSupportedException {
        throw new NotSupportedException("removeChildren(NonterminalElem)" +
                                        " not supported on " + getFullName());
    }

    /**
     * Throws even though there are no children to remove, so clearing a terminal is not a no-op.
     */
    public final void removeChildren() throws NotSupportedException {
        throw new NotSupportedException("removeChildren() not supported on " +
                                        getFullName());
    }

    /**
     * Zero is never returned; callers counting children must handle the exception unless a
     * subclass overrides this.
     */
    public int getNumChildren() throws NotSupportedException {
        throw new NotSupportedException("getNumChildren() not supported on " +
                                        getFullName());
    }
}
