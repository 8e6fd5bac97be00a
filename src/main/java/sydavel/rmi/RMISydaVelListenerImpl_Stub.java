/*
 * Client-side proxy for a listener. Each method opens a call on the remote reference with its
 * operation number and the interface hash, writes its arguments, invokes the call and then marks
 * it done. The numbers 0 and 1 and the hash match the listener skeleton, which reads the arguments
 * back in the same order.
 */
package sydavel.rmi;

public final class RMISydaVelListenerImpl_Stub extends java.rmi.server.RemoteStub implements sydavel.rmi.RMISydaVelListener, java.rmi.Remote {
    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("void notify(java.lang.String, core.StringElem, sydavel.parser.ASTNode)"),
        new java.rmi.server.Operation("void writeExternalizedElement(sydavel.rmi.RMIExternalizedElement)")
    };
    
    /**
     * Same value the listener skeleton checks; if the two differ, the server rejects every call.
     */
    private static final long interfaceHash = 9092426340492642904L;
    
    public RMISydaVelListenerImpl_Stub() {
        super();
    }
    
    public RMISydaVelListenerImpl_Stub(java.rmi.server.RemoteRef ref) {
        super(ref);
    }
    
    public void notify(String channel, core.StringElem stringElem, sydavel.parser.ASTNode node) throws java.rmi.RemoteException {
        try {
            // Opnum 0 selects notify in the skeleton's switch.
            java.rmi.server.RemoteCall call = super.ref.newCall((java.rmi.server.RemoteObject) this, operations, 0, interfaceHash);
            try {
                java.io.ObjectOutput out =  call.getOutputStream();
                out.writeObject(channel);
                out.writeObject(stringElem);
                out.writeObject(node);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling arguments", e);
            }
            
            super.ref.invoke(call);
            super.ref.done(call);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
    
    public void writeExternalizedElement(sydavel.rmi.RMIExternalizedElement externalizedElement) throws java.rmi.RemoteException {
        try {
            // Opnum 1 selects writeExternalizedElement, whose single argument is written as an
            // object.
            java.rmi.server.RemoteCall call = super.ref.newCall((java.rmi.server.RemoteObject) this, operations, 1, interfaceHash);
            try {
                java.io.ObjectOutput out =  call.getOutputStream();
                out.writeObject(externalizedElement);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling arguments", e);
            }
            
            super.ref.invoke(call);
            super.ref.done(call);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
