/*
 * Server-side dispatcher for listener objects. After checking the interface hash, it unmarshals
 * the arguments for the numbered operation, calls the target method and sends an empty normal
 * return, since both operations are void. Operation 0 is notify and operation 1 is
 * writeExternalizedElement, matching the listener stub's numbering.
 */
package sydavel.rmi;

import core.StringElem;

import sydavel.parser.ASTNode;

import java.io.ObjectInput;

public final class RMISydaVelListenerImpl_Skel implements java.rmi.server.Skeleton {
    /**
     * Index order fixes the operation numbers and must match the stub's array.
     */
    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("void notify(java.lang.String, core.StringElem, sydavel.parser.ASTNode)"),
        new java.rmi.server.Operation("void writeExternalizedElement(sydavel.rmi.RMIExternalizedElement)")
    };
    
    private static final long interfaceHash = 9092426340492642904L;

    public RMISydaVelListenerImpl_Skel() {
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
        throws java.lang.Exception {
        if (hash != interfaceHash)
            throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");

        sydavel.rmi.RMISydaVelListenerImpl server = (sydavel.rmi.RMISydaVelListenerImpl) obj;
        switch (opnum) {
        case 0:
        {
            String channel;
            StringElem string;
            ASTNode node;
            // Arguments are read in exactly the order the stub writes them, channel then
            // notification string then node, so any other order would mis-cast them.
            try {
                ObjectInput in = call.getInputStream();
                channel = (String) in.readObject();
                string = (StringElem) in.readObject();
                node = (ASTNode) in.readObject();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } finally {
                call.releaseInputStream();
            }
            // An exception from the listener propagates out of dispatch, and no result stream is
            // opened.
            server.notify(channel, string, node);
            try {
                // Nothing is written here; requesting the result stream with true signals a normal
                // void return.
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }

        case 1:
        {
            RMIExternalizedElement externalizedElement;
            try {
                externalizedElement = (RMIExternalizedElement) call.getInputStream().readObject();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } finally {
                call.releaseInputStream();
            }
            server.writeExternalizedElement(externalizedElement);
            try {
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }

        default:
        throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
    
    public java.rmi.server.Operation[] getOperations()  {
        return (java.rmi.server.Operation[]) operations.clone();
    }

}
