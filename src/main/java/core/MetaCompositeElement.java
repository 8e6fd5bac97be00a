package core;

/**
 * A member made with "new Class(args)": evaluated in an object, it makes
 * an object of the class under the member name.
 */
public class MetaCompositeElement extends MetaElement
{
    private ListElem _args;


    public MetaCompositeElement( Element classElem, String memberName, ListElem args )
    {
        super( classElem, memberName );
        _args = args;
    }

    Element instantiate()
    {
        // An object of the wrapped class; its arguments are applied in constructed(), once it is
        // in the owner.
        return new CompositeElem( _wrapperOf );
    }

    void constructed( Element member )
    {
        // Runs once per member, outside the owner's lock.
        ObjectStore.construct( member, _args );
    }

    public String getRepresentation()
    {
        return "new " + _wrapperOf.getName() + "( " + _args.childrenToString() + " )";
    }
}
