package core;

import java.util.Enumeration;

/**
 * A class whose instances wrap an Element.
  * Applications may instantiate directly only
  * subclasses of this class, not this class itself.
 */
public abstract class WrapperElem extends Element {
    static final long serialVersionUID = 5068238388995038948L;
    /**
     * Transient, so serialization drops the wrapped Element. A subclass that can be deserialized
     * must set it again, as TransientElem does.
     */
    protected transient Element _wrapperOf;

    public WrapperElem(Element e) {
        _wrapperOf = e;
    }

    /**
     * The wrapped Element comes from ObjectStore by code; a failed lookup aborts construction with
     * ObjectStoreException.
     */
    public WrapperElem(String code) throws ObjectStoreException {
        _wrapperOf = ObjectStore.getElement(code);
    }

    /* Evaluates the wrapped Element.
     * @param fromHere  the Element context, which contains this
     *                  Element as a child Element.
     */
    @Override
    public Element eval(Element fromHere, ListElem listValues)
            throws ObjectStoreException {
        // Evaluation is passed straight to the wrapped Element; the wrapper adds nothing to the
        // result.
        return _wrapperOf.eval(fromHere, listValues);
    }

    //Child access is delegated to the wrapped Element
    @Override
    Element getChildRaw(String name)
            throws NoSuchElementException, NotSupportedException {
        // Child access passes through, so a wrapper around a TerminalElem throws
        // NotSupportedException just as the wrapped Element does.
        return  _wrapperOf.getChildRaw(name);
    }

    @Override
    Element getChildRaw(int i)
            throws NoSuchElementException, NotSupportedException {
        return  _wrapperOf.getChildRaw(i);
    }

    @Override
    public boolean hasChild(String name) {
        return _wrapperOf.hasChild(name);
    } 

    @Override
    public boolean hasChild(int index) {
        return _wrapperOf.hasChild(index);
    }

    @Override
    public Enumeration getChildren()
            throws NotSupportedException {
        return _wrapperOf.getChildren();
    }

    @Override
    public Enumeration getChildNames()
            throws NotSupportedException {
        return _wrapperOf.getChildNames();
    }

    @Override
    public ElementIterator iterator(boolean readOnly) throws NotSupportedException {
        return _wrapperOf.iterator(readOnly);
    }

    @Override
    public Element addChild(String name, Element child)
            throws NotSupportedException {
        return _wrapperOf.addChild(child, name);
    }

    @Override
    public Element addChild(int index, Element child)
            throws NotSupportedException {
        return _wrapperOf.addChild(child, index);
    }

    @Override
    public void addChildren(NonterminalElem newChildren)
            throws NotSupportedException {
        _wrapperOf.addChildren(newChildren);
    }

    @Override
    void addChildrenTo(NonterminalElem receiver)
            throws NotSupportedException {
        _wrapperOf.addChildrenTo(receiver);
    }

    @Override
    public Element setChild(String name, Element child)
            throws NotSupportedException, NoSuchElementException {
        return _wrapperOf.setChild(child, name);
    }

    @Override
    public Element setChild(int index, Element child)
            throws NotSupportedException, NoSuchElementException {
        return _wrapperOf.setChild(child, index);
    }

    @Override
    public Element removeChild(String name)
            throws NotSupportedException, NoSuchElementException {
        return _wrapperOf.removeChild(name);
    }

    @Override
    public Element removeChild(int index)
            throws NotSupportedException, NoSuchElementException {
        return _wrapperOf.removeChild(index);
    }

    /**
     * Final, so subclasses cannot change how bulk removal is delegated.
     */
    @Override
    public final void removeChildren(NonterminalElem removeThese)
            throws NotSupportedException {
        _wrapperOf.removeChildren(removeThese);
    }

    @Override
    public void removeChildren()
            throws NotSupportedException {
        _wrapperOf.removeChildren();
    }

    @Override
    public int getNumChildren()
            throws NotSupportedException {
        return _wrapperOf.getNumChildren();
    }

    @Override
    public Number numberValue()
            throws NotSupportedException, ValueConversionException {
        return _wrapperOf.numberValue();
    }

    @Override
    public String stringValue()
            throws NotSupportedException, ValueConversionException {
        return _wrapperOf.stringValue();
    }

    @Override
    public int intValue()
            throws NotSupportedException, ValueConversionException {
        return _wrapperOf.intValue();
    }

    @Override
    public Object objectValue()
            throws NotSupportedException, ValueConversionException {
        return _wrapperOf.objectValue();
    }

    @Override
    public boolean booleanValue()
            throws NotSupportedException, ValueConversionException {
        return _wrapperOf.booleanValue();
    }

    /**
     * Returns a representation of this Element.
     * Intended to help draw a dot graph of this Element.
     * Not intended for display to users; no particular
     * format is guaranteed.
     */
    public String toString() {
        // Uses the wrapped Element's full name rather than its representation, keeping the text
        // short.
        return super.toString() + ": " + _wrapperOf.getFullName();
    }

    /**
     * This method externalizes itself and, recursively, the Elements it
     * wraps.
     * Objects which do not know how to externalize themselves should
     * do this.
     * @returns an Element containing this externalized Element.
     */
    public Element externalize(Element old) {
        return _wrapperOf.externalize(old);
    }

    /**
     * Gets a wrapper-cognizant representation of this Element.
     * Intended mainly for debugging purposes.
     * Not intended for display to users; no particular
     * format is guaranteed.
     * @return a string representing this Element.
     */
    public String getRepresentation() {
        return "wrapper ( " + _wrapperOf.getFullName()
               + " : " + _wrapperOf.getRepresentation() + " )";
    }

    /**
     * This function gets the name under which this Element appears
     * in its containing Element, if it is a child.
     * @return the name.
     */
    public String getName() {
        // Name and parent are those of the wrapped Element, so a wrapper has no position of its
        // own unless a subclass overrides these.
        return _wrapperOf.getName();
    }

    /**
     * This function returns the containing Element.
     * @return the parent, or <CODE>null</CODE> if
     *         this Element is a toplevel Element.
     */
    public Element getParent() {
        return _wrapperOf.getParent();
    }

    /** 
     * This method gets the wrapped Element,
     * which is the value of this Element.
     */
    public Element getElement() {
        return _wrapperOf;
    }

    @Override
    public Element getChildForGUI(String code) {
        return _wrapperOf.getChildForGUI(code);
    }

    @Override
    public boolean equals(Object o) {
        // A wrapper is unwrapped on both sides. It therefore equals another wrapper around an
        // equal Element and also the bare Element itself.
        if (o instanceof WrapperElem)
            return _wrapperOf.equals(((WrapperElem)o)._wrapperOf);
        else
            return _wrapperOf.equals(o);
    }

    @Override
    public int hashCode() {
        // Matches equals: a wrapper hashes like the Element it wraps, so both land in the same
        // hash bucket.
        return _wrapperOf.hashCode();
    }
}
