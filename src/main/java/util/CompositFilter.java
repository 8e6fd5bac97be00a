/*
 * Chains filters so that each added filter takes the previously added one as its source, while the
 * first added, the tail, holds the source set from outside.
 */
package util;

public class CompositFilter extends Filter
{
    private Filter _tail = this;

    public void setSource(Source input)
    {
        _tail._source = input;

	return;
    }

    public Source getSource()
    {
        return _tail._source;
    }

    public void addFilter(Filter flt)
    {
        if (_tail == this) _tail = flt;
	flt._source = _source;
	_source = flt;

	return;
    }

    public CompositFilter()
    {
	super();
	return;
    }
}
