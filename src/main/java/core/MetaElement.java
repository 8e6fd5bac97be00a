package core;

/**
 * A member template: evaluated in an object, it puts a copy of the
 * template in the object under the member name and evaluates that copy.
 * Non-static maps and lists of the object-model scripts are MetaElements,
 * so each object gets its own.
 */
public class MetaElement extends WrapperElem
{
    protected String _memberName;


    public MetaElement( Element template, String memberName )
    {
        super( template );
        _memberName = memberName;
    }

    public Element eval( Element owner, ListElem params ) throws ObjectStoreException
    {
        Element member;
        synchronized( owner )
        {
            // another task may have made the member already
            member = owner.getChildRaw( _memberName );
            if( member == this )
            {
                member = owner.setChild( _memberName, instantiate() );
                constructed( member );
            }
        }
        return member.eval( owner, params );
    }

    // A new member.
    Element instantiate()
    {
        return (Element)_wrapperOf.clone();
    }

    // Called once the new member is in its object.
    void constructed( Element member )
    {
    }

    public String getRepresentation()
    {
        return "meta ( " + _memberName + " : " + _wrapperOf.getRepresentation() + " )";
    }
}
