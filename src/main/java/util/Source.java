package util;

import java.util.NoSuchElementException;

/** A source of objects, read one at a time.
 */
public interface Source
{
    /**
     * Throws NoSuchElementException when there are no more objects to read.
     */
    public Object getNext() throws NoSuchElementException;
}
