package core;

/**
 * a rule for setting an attribute on an element
 */
public class SetAttribute extends OperationElem
{
    public Element eval( Element parent, ListElem params )
    {
        // Each removeChild(0) takes the current first child, so the args are consumed in order:
        // element name, attribute name, value. The params list is emptied of these three.
        ObjectStore.setAttribute( params.removeChild( 0 ).stringValue(),
                                  params.removeChild( 0 ).stringValue(),
                                  params.removeChild( 0 ) );

        return NullElem.getInstance();
    }
}
