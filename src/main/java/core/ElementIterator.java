package core;

/**
 * Iterates over the children of an Element.
 * nextName() and nextIndex() tell which child comes next without moving;
 * next() moves on and returns that child, evaluated.
 */
public interface ElementIterator
{
    public boolean hasNext();

    public Element next();

    public Element next( ListElem params );

    public String nextName();

    /**
     * The zero-based position of the child that next() would return; it does not move.
     */
    public int nextIndex();
}
