package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * For preventing the wrapped element from being serialized.
 * Equality is determined by the wrapped <a
 * href="Element.html">Element</a>.
 */
public class TransientElem extends WrapperElem {
    static final long serialVersionUID = -1756873355006930857L;

    /**
     * Transient, so deserialization leaves it false until readObject sets it.
     */
    private transient boolean _restored = false;
    /**
     * _name and _parent are serialized while the wrapped Element is not. After a restore, only the
     * name under which to look the Element up again remains.
     */
    private String _name = "";
    private Element _parent = null;

    public TransientElem(Element e) throws NotSupportedException {
        super(e);
    }

    /* Evaluates the wrapped Element. After deserialization the
     * Element is looked up again under its name in the given context.
     * @param fromHere  the Element context, which contains this
     *                  Element as a child Element.
     */
    @Override
    public Element eval(Element fromHere, ListElem listValues)
            throws ObjectStoreException {
        // A restored instance wraps only NullElem. It removes the child named _name from fromHere
        // and returns whatever getChild then finds under that name.
        if (_restored) {
            String name = _name;
            fromHere.removeChild(name);
            return fromHere.getChild(name);
        }
        else
            return _wrapperOf.eval(fromHere, listValues);
    }

    /**
     * Returns a representation of this Element.
     * Intended to help draw a dot graph of this Element.
     * Not intended for display to users; no particular
     * format is guaranteed.
     */
    public String toString() {
        return super.toString() + " <" + _wrapperOf + ">";
    }

    /**
     * This method externalizes itself and, recursively, the Elements it
     * wraps.
     * Objects which do not know how to externalize themselves should
     * do this.
     * @returns an Element containing this externalized Element.
     */
    public Element externalize(Element old) {
        // Goes through eval so a restored instance externalizes the looked-up Element; listValues
        // is passed as null.
        return eval(old, null).externalize(old);
    }

    /**
     * Clones the wrapped Element and keeps the restored state.
     */
    public Object clone() {
        // The clone copies _restored but not _name or _parent, so it starts detached.
        TransientElem ret = new TransientElem((Element)_wrapperOf.clone());
        ret._restored = this._restored;
        return ret;
    }

    /**
      * Gets a wrapper-cognizant representation of this Element.
      * Intended mainly for debugging purposes.
      * Not intended for display to users; no particular
      * format is guaranteed.
      * @return a string representing this Element.
      */
    public String getRepresentation() {
        return "transient ( " + _wrapperOf.getRepresentation() + " )";
    }

    public boolean equals(Object o) {
        if (o instanceof TransientElem)
            return _wrapperOf.equals(((TransientElem)o)._wrapperOf);
        else
            return _wrapperOf.equals(o);
    }

    /**
     * This function gets the name under which this Element appears
     * in its containing Element, if it is a child.
     * @return the name.
     */
    public String getName() {
        return _name;
    }

    /**
     * This function returns the containing Element.
     * @return the parent, or <CODE>null</CODE> if
     *         this Element is a toplevel Element.
     */
    public Element getParent() {
        return _parent;
    }

    /***************************
     * PACKAGE-PRIVATE METHODS *
     ***************************/
     /**
      * Tell this Element its name and parent.
      */
     void added(String name, Element newParent) {
         // Only the first parent is recorded; later additions keep the original name but are still
         // passed on.
         if (_parent == null) {
             _name = name;
             _parent = newParent;
         }
         _wrapperOf.added(name, newParent);
     }

     /**
      * Tell this Element it was removed from a parent.
      */
     void removed(Element oldParent) {
         // Clears name and parent only when removed from the recorded parent.
         if (_parent == oldParent) {
             _name = "";
             _parent = null;
         }
         _wrapperOf.removed(oldParent);
     }

    /***************************************************
     * SPECIAL METHODS FOR SERIALIZATION AND DE-SERIALIZATION
     ***************************************************/
    /**
     * Read this object from the input file.
     * The wrapped Element is not stored, so it is replaced
     * by the null Element and this Element is marked as restored.
     */
     private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException
     {
         in.defaultReadObject();
         // The wrapped Element was never written, so the NullElem singleton takes its place until
         // eval looks it up.
         _wrapperOf = NullElem.getInstance();
         _restored = true;
     }

    /**
     * Write this object to the output file.
     */
     private void writeObject(ObjectOutputStream out)
         throws IOException
     {
         out.defaultWriteObject();
     }

}
