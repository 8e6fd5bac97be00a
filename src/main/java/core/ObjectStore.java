package core;

import java.util.StringTokenizer;

/**
 * The object store: one tree of Elements.
 * The root holds "sys" (with the classes under "sys.class") and "globals"
 * (the objects).  A full name is a dotted path from the root
 * ("globals.deviceFactory.devices"); an object id is a dotted path from
 * globals ("deviceFactory.devices"), "" being globals itself.
 * Each name of a path is evaluated in turn.
 */
public final class ObjectStore
{
    /**
     * Built once, in the static block. _classes and _globals are the very elements at sys.class
     * and globals, so lookups through them skip the walk from the root.
     */
    private static final MapElem _root = new MapElem();
    private static final MapElem _classes = new MapElem();
    private static final MapElem _globals = new MapElem();

    static
    {
        MapElem sys = new MapElem();
        _root.addChild( "sys", sys );
        sys.addChild( "class", _classes );
        _root.addChild( "globals", _globals );
    }

    private ObjectStore()
    {
    }


    public static Element getRoot()
    {
        return _root;
    }

    public static Element getElement( String fullPath ) throws NoSuchElementException
    {
        return evalElement( _root, fullPath );
    }

    public static Element getObject( String objectId ) throws NoSuchElementException
    {
        return evalElement( _globals, objectId );
    }

    // The class of that name under sys.class, unevaluated.
    static Element getClassElement( String className ) throws NoSuchElementException
    {
        return _classes.getChildRaw( className );
    }

    /**
     * The object id of an Element under globals.
     */
    public static String getName( Element e )
    {
        // Walks up from e to globals, building the id from the inside out. For example, devices
        // under deviceFactory under globals gives "deviceFactory.devices", and globals itself
        // gives "".
        String name = null;
        for( Element current = e; current != _globals; current = current.getParent() )
        {
            // A ParentWrapper is unwrapped, so the name and parent of the element it wraps are the
            // ones used.
            while( current instanceof PersistentElem.ParentWrapper )
                current = ((WrapperElem)current).getElement();
            // The unwrapped element may itself be globals.
            if( current == _globals )
                break;
            // The chain ended before reaching globals, as it does for anything under sys or for a
            // detached element.
            if( current == null || current.getParent() == null )
                throw new NoSuchElementException( e.getFullName() + " is not under globals" );
            name = name == null ? current.getName() : current.getName() + "." + name;
        }
        return name == null ? "" : name;
    }


    public static Element getAttribute( String path ) throws ObjectStoreException
    {
        return evalElement( _globals, path );
    }

    public static Element getAttribute( String objectId, String attrPath ) throws ObjectStoreException
    {
        return evalElement( getObject( objectId ), attrPath );
    }

    public static Element getAttribute( Element object, String attrPath ) throws ObjectStoreException
    {
        return evalElement( object, attrPath );
    }

    /**
     * @param path  the object id of the attribute
     */
    public static void setAttribute( String path, Element value ) throws ObjectStoreException
    {
        setAttribute( _globals, path, value );
    }

    public static void setAttribute( String objectId, String attrName, Element value ) throws ObjectStoreException
    {
        setAttribute( getObject( objectId ), attrName, value );
    }

    /**
     * Adds or replaces the attribute; a dotted name names an attribute
     * of an attribute.
     */
    public static void setAttribute( Element object, String attrName, Element value ) throws ObjectStoreException
    {
        // Only the last name is added. Everything before it must already exist, and is evaluated.
        // For example, "a.b.c" evaluates "a.b" and adds "c" to it.
        int dot = attrName.lastIndexOf( '.' );
        if( dot >= 0 )
        {
            object = evalElement( object, attrName.substring( 0, dot ) );
            attrName = attrName.substring( dot + 1 );
        }
        object.addChild( attrName, value );
    }


    public static Element evalElement( Element context, String path ) throws ObjectStoreException
    {
        return evalElement( context, path, null );
    }

    /**
     * Evaluates each name of path in turn, the last one with args.
     */
    public static Element evalElement( Element context, String path, ListElem args ) throws ObjectStoreException
    {
        // StringTokenizer skips empty names. So "" returns context itself, without using args, and
        // "a..b" or ".a.b." reads as "a.b".
        StringTokenizer names = new StringTokenizer( path, "." );
        while( names.hasMoreTokens() )
        {
            String name = names.nextToken();
            // Only the last name gets args; the names before it are evaluated without any.
            context = names.hasMoreTokens() ? context.getChild( name ) : context.getChild( name, args );
        }
        return context;
    }


    /**
     * Calls a rule: a member of globals, or of an object ("Scheduler.schedule").
     */
    public static Element callRule( String ruleName, ListElem args ) throws ObjectStoreException
    {
        // ruleName is a path from globals, so a bare name is a member of globals.
        return callMethod( ruleName, args );
    }

    public static Element callMethod( String objectId, String method, ListElem args ) throws ObjectStoreException
    {
        return evalElement( getObject( objectId ), method, args );
    }

    public static Element callMethod( String objectId, String method, Element args ) throws ObjectStoreException
    {
        // args must be a ListElem or null; anything else fails the cast.
        return callMethod( objectId, method, (ListElem)args );
    }

    /**
     * Evaluates the member method of object (or of its class) with object as self.
     */
    public static Element callMethod( Element object, String method, ListElem args ) throws ObjectStoreException
    {
        return evalElement( object, method, args );
    }

    /**
     * @param path  objectId + "." + method
     */
    public static Element callMethod( String path, ListElem args ) throws ObjectStoreException
    {
        return evalElement( _globals, path, args );
    }

    /**
     * Calls the method that the running one (currentMethod) overrides:
     * the member of that name in the superclass of the class that holds
     * currentMethod, with self as self.
     */
    public static Element callSuperMethod( Element currentMethod, Element self, String method, ListElem args ) throws ObjectStoreException
    {
        // Walks the enclosure chain from self up to and including the class whose own member is
        // currentMethod, and stops at that class's enclosure. If currentMethod is never found, the
        // walk ends at the first element that is not a CompositeElem. The cast assumes every
        // CompositeElem is a MapElem.
        Element holder = self;
        while( holder instanceof CompositeElem )
        {
            Element own = ((MapElem)holder).getOwnChild( method );
            holder = ((CompositeElem)holder).getEnclosure();
            if( own == currentMethod )
                break;
        }
        if( holder == null )
            throw new NoSuchElementException( method );
        // The member is evaluated with the original self, not with the superclass.
        return holder.getChildRaw( method ).eval( self, args );
    }


    /**
     * Makes a new object of a class of sys.class, not yet in the store,
     * and calls its "instantiate" member, if it has one, with args.
     */
    public static Element instantiate( String className, ListElem args ) throws ObjectStoreException
    {
        // The class element becomes the enclosure, and the new object is not added under globals.
        Element object = new CompositeElem( getClassElement( className ) );
        construct( object, args );
        return object;
    }

    static void construct( Element object, ListElem args )
    {
        // The instantiate member may come from the class. A null args becomes an empty list, so
        // instantiate always gets a list.
        if( object.hasChild( "instantiate" ) )
            object.getChild( "instantiate", args == null ? new ListElem() : args );
    }

    /**
     * Whether the class of object, or one of its superclasses, is className.
     */
    public static boolean instanceOf( Element object, String className )
    {
        // An unknown class name gives false rather than an exception.
        Element classElem;
        try {
            classElem = getClassElement( className );
        } catch( NoSuchElementException e ) {
            return false;
        }

        // Enclosures are compared by identity with the unwrapped class element.
        while( classElem instanceof WrapperElem )
            classElem = ((WrapperElem)classElem).getElement();

        // The object itself is never compared; the walk starts at its enclosure.
        for( Element e = object; e instanceof CompositeElem; )
        {
            e = ((CompositeElem)e).getEnclosure();
            if( e == classElem )
                return true;
        }
        return false;
    }

    /**
     * object must be a CompositeElem, or the cast fails.
     */
    public static void changeClass( Element object, String className ) throws ObjectStoreException
    {
        ((CompositeElem)object).setEnclosure( getClassElement( className ) );
    }

    public static void print( String prefix, String title, Element e )
    {
        e.print( System.out, prefix + title );
    }
}
