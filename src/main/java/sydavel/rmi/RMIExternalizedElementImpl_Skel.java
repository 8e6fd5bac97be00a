/*
 * Server-side dispatcher for element objects. It checks the interface hash, casts the target, runs
 * the accessor chosen by the operation number and writes that accessor's result back. None of the
 * five operations take arguments, so each branch releases the input stream before calling the
 * server method.
 */
package sydavel.rmi;

public final class RMIExternalizedElementImpl_Skel implements java.rmi.server.Skeleton {
    /**
     * Array position is the operation number that dispatch switches on, from 0 for getChildren to
     * 4 for isMetaElement, so reordering these entries would change which method a call reaches.
     */
    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("sydavel.rmi.RMIExternalizedElement getChildren()[]"),
        new java.rmi.server.Operation("java.lang.String getElementName()"),
        new java.rmi.server.Operation("java.lang.String getRepresentation()"),
        new java.rmi.server.Operation("boolean isLeaf()"),
        new java.rmi.server.Operation("boolean isMetaElement()")
    };
    
    /**
     * Must equal the hash sent with each call; any other value is rejected before the target is
     * touched.
     */
    private static final long interfaceHash = 4384032713971660948L;

    public RMIExternalizedElementImpl_Skel() {
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
        throws java.lang.Exception {
        if (hash != interfaceHash) {
            throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        }
        RMIExternalizedElementImpl server = (RMIExternalizedElementImpl) obj;
        switch (opnum) {
        case 0:
        {
            // This is safe to do first because getChildren reads no arguments.
            call.releaseInputStream();
            sydavel.rmi.RMIExternalizedElement[] $result = server.getChildren();
            try {
                // Passing true marks a normal return; an IOException while writing becomes a
                // MarshalException.
                call.getResultStream(true).writeObject($result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
            
        case 1:
        {
            call.releaseInputStream();
            String $result = server.getElementName();
            try {
                call.getResultStream(true).writeObject($result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
            
        case 2:
        {
            call.releaseInputStream();
            String $result = server.getRepresentation();
            try {
                call.getResultStream(true).writeObject($result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
            
        case 3:
        {
            call.releaseInputStream();
            boolean $result = server.isLeaf();
            try {
                // Booleans go out through writeBoolean, so the reader must read a primitive
                // boolean rather than an object.
                call.getResultStream(true).writeBoolean($result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
            
        case 4:
        {
            call.releaseInputStream();
            boolean $result = server.isMetaElement();
            try {
                call.getResultStream(true).writeBoolean($result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
            
        // Any opnum outside 0 to 4 ends the call with UnmarshalException.
        default:
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
    
    public java.rmi.server.Operation[] getOperations()  {
        // Returns a copy so that callers cannot replace entries of the shared array that fixes
        // operation numbers.
        return (java.rmi.server.Operation[])  operations.clone();
    }
}
