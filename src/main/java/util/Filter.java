package util;

import java.util.NoSuchElementException;

/** A Source that reads its objects from another Source.
 */
public class Filter implements Source
{
    protected Source _source;

    public void setSource(Source input)
    {
        _source = input;
    }

    public Source getSource()
    {
        return _source;
    }

    public Object getNext() throws NoSuchElementException
    {
        // Call setSource first; with no source set this throws NullPointerException, not
        // NoSuchElementException.
        return _source.getNext();
    }
}
