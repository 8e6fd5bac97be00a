/*
 * Prints a dotted command path for each block of the grammar tree, followed by the statements
 * under that block, to standard output. The grammar resource is parsed once when the class loads,
 * and main then walks the resulting tree with one visitor instance. The visit of the start node
 * records every procedure before it walks anything, so function nodes of type PROCEDURE can be
 * expanded in place. Output depends on three pieces of shared state, updated in step by the begin,
 * statement and end visits: the stack of enclosing command names, the joined path, and the flag
 * saying whether the current block already has a command.
 */
package commands.npaParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import util.Debug;

public class PrintCommandsVisitor implements NpaParserVisitor
{
    /**
     * Resource path relative to the classpath, opened through the system class loader.
     */
    private static final String _parserName = "commands/npaParser/Npa.ctl";

    /**
     * Static, so the tree is parsed once per class load and shared by every visitor; _startNode
     * stays null if parsing throws.
     */
    private static NpaParser    _parser = null;
    private static ASTStart     _startNode = null;

    /**
     * Buffered over standard output; writeString output only appears once writeNewLine flushes it.
     */
    private BufferedWriter      _writer = new BufferedWriter( new OutputStreamWriter( System.out ) );

    /**
     * Names of the enclosing blocks, innermost on top; addCommand pushes a name and each end node
     * pops one.
     */
    private Stack               _stackCommand = new Stack();
    /**
     * The stack joined with dots, rebuilt by buildCommand after every push and pop.
     */
    private String              _command = "";

    /**
     * False right after a begin node with no name; the first statement of such a block then
     * supplies the command name instead of being printed as a field.
     */
    private boolean             _foundCommand = false;

    /**
     * Maps procedure name to its node; if a name appears twice, put keeps the later node.
     */
    private Hashtable           _procedureTable = new Hashtable();

    static
    {
        InputStream inputStream = ClassLoader.getSystemResourceAsStream( _parserName );
        // If the resource is missing, the process exits with status 1 before any parser is built.
        if ( inputStream == null )
        {
            System.exit( 1 );
        }
        // Create a parser for the current NPA
        _parser = new NpaParser( inputStream );
        // Process the parser to get all of the "Abstract Syntax Tree" (AST) nodes
        try
        {
            // Parses the whole stream and returns the root node that main walks.
            _startNode = _parser.Start();
        } catch ( ParseException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * IO errors are reported and swallowed, so printing carries on with the next piece.
     */
    void writeString( String inString )
    {
        try
        {
            _writer.write( inString );
        } catch ( IOException e )
        {
            System.out.println( e.getMessage() );
            e.printStackTrace();
        }
    }

    void writeNewLine()
    {
        try
        {
            _writer.newLine();
            // Flushing on every line keeps standard output current.
            _writer.flush();
        } catch ( IOException e )
        {
            System.out.println( e.getMessage() );
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the path from the stack's elements, which run from bottom to top, so the outermost
     * name comes first; the stack ["A", "B"] gives "A.B".
     */
    void buildCommand()
    {
        _command = "";
        Enumeration e = _stackCommand.elements();
        if ( e.hasMoreElements() )
        {
            _command = (String)e.nextElement();
        }
        else
        {
            // With an empty stack the path stays "".
            return;
        }

        while ( e.hasMoreElements() )
        {
            _command = _command + "." + (String)e.nextElement();
        }
    }

    void addCommand( String inCommand )
    {
        _stackCommand.push( inCommand );
        buildCommand();

        // The line breaks before and after put the path on its own line, apart from the previous
        // block's output.
        writeNewLine();
        writeString( _command );
        writeNewLine();
    }

    /**
     * Expects a name for each end node; popping an empty stack throws EmptyStackException.
     */
    void removeCommand()
    {
        _stackCommand.pop();
        buildCommand();
    }

    //
    // Process a Statement
    //
    void processStatement( ASTStatement node, Object data )
    {
        // Child 0 must be a size node and child 1 an attribute node, or the casts throw
        // ClassCastException.
        ASTSize         cSize = (ASTSize)node.jjtGetChild( 0 );
        ASTAttribute    cAttr = (ASTAttribute)node.jjtGetChild( 1 );

        if ( _foundCommand )
        {
            // 
            // We have previously found a Command
            //              
            writeString( "      " );                    
            writeString( cSize.getType() );
            writeString( " " );
            writeString( cAttr.getAttribute() );
            // A subscript of "1" is left out; type int, attribute x, subscript 4 and value 0 print
            // "      int x[4] = 0 " and then the valid values.
            if ( ! "1".equals( cSize.getSubscript() ) )
            {
                writeString( "[" );
                writeString( cSize.getSubscript() );
                writeString( "]" );
            }
            if ( ! "".equals( cAttr.getValue() ) )
            {
                writeString( " = " );
                writeString( cAttr.getValue() );
            }
            writeString( " " );
            processValidValues( cAttr );
            writeNewLine();
            int nChildren = node.jjtGetNumChildren();
            // Children from index 2 on are sub-attributes, printed deeper as parent.child.
            for ( int i = 2; i < nChildren; i++ )
            {
                ASTAttribute    cAttrVv = (ASTAttribute)node.jjtGetChild( i );

                writeString( "            " );
                writeString( cAttr.getAttribute() );
                writeString( "." );
                writeString( cAttrVv.getAttribute() );
                if ( ! "".equals( cAttrVv.getValue() ) )
                {
                    writeString( " = " );
                    writeString( cAttrVv.getValue() );
                }
                writeString( " " );
                processValidValues( cAttrVv );
                writeNewLine();
            }
        }
        else
        {
            // 
            // This is a possible Command
            //              
            addCommand( cAttr.getAttribute() );
            // Later statements in the same block are then printed as fields of this command.
            _foundCommand = true;
        }
    }

    //
    // Process Valid values for an Attribute
    //
    void processValidValues( ASTAttribute node )
    {
        // Prints the valid values as "[ a, b ]"; an attribute with no children prints nothing.
        int nChildren = node.jjtGetNumChildren();
        if ( nChildren > 0 )
        {
            ASTValidValue cVv = (ASTValidValue)node.jjtGetChild( 0 );
            writeString( "[ " );
            writeString( cVv.getAttribute() );
    
            for ( int i = 1; i < nChildren; i++ )
            {
                ASTValidValue cVvTmp = (ASTValidValue)node.jjtGetChild( i );
                writeString( ", " );
                writeString( cVvTmp.getAttribute() );
            }
            writeString( " ]" );
        }
    }

    //
    // Process the Procedures for this NPA
    //
    Object ProcessProcedures( SimpleNode node, Object data )
    {
        Object visited = data;

        // Only direct children are checked; data is passed back unchanged.
        for ( int i = 0; i < node.jjtGetNumChildren(); i++ )
        {
            SimpleNode cNode = (SimpleNode)node.jjtGetChild( i );

            if ( cNode instanceof ASTProcedure )
            {
                ASTProcedure sProc = (ASTProcedure)cNode;
                _procedureTable.put( sProc.getAttribute(), cNode );
            }
        }

        return visited;
    }

    //
    // Visit all children of a node
    //
    Object visitNodes( SimpleNode node, Object data )
    {
        Object visited = data;

        try
        {

            // Visits the children in order with the same data; the catch encloses the loop, so a
            // NullPointerException is dumped and the rest of the siblings are skipped.
            for ( int i = 0; i < node.jjtGetNumChildren(); i++ )
            {
                SimpleNode cNode = (SimpleNode)node.jjtGetChild( i );
                cNode.jjtAccept( this, visited );
            }

        } catch ( java.lang.NullPointerException e )
        {
            Debug.DUMP( e );
        }

        return visited;
    }

    public Object visit( SimpleNode node, Object data )
    {
        // Fallback for node types without their own visit method: just recurse.
        return visitNodes( node, data );
    }

    //
    // Process the NPA ( first find the Procedures )
    //
    public Object visit( ASTStart node, Object data )
    {
        Object visited = data;

        // Procedures are recorded first, so a call resolves even if it comes before the procedure
        // in the tree.
        visited = ProcessProcedures( node, visited );

        visited = visitNodes( node, visited );

        return visited;
    }

    public Object visit( ASTProcedure node, Object data )
    {
        Object visited = data;

        // A procedure body is not walked where it is defined, only through calls, so its output
        // appears under the calling block.
        return visited;
    }

    public Object visit( ASTFunction node, Object data )
    {
        Object visited = data;

        // A PROCEDURE call walks the stored procedure's children in its place; an unknown name
        // gives null, whose NullPointerException visitNodes catches and dumps.
        if ( "PROCEDURE".equals( node.getType() ) )
        {
            SimpleNode      sp = (SimpleNode)_procedureTable.get( node.getAttribute() );
            visited = visitNodes( sp, visited );
        }
        else
        {
            visited = visitNodes( node, visited );
        }
        return visited;
    }

    public Object visit( ASTBlock node, Object data )
    {
        Object visited = data;

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTLoop node, Object data )
    {
        Object visited = data;

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTBegin node, Object data )
    {
        Object visited = data;

        // Each begin resets the flag; a named begin pushes its name at once and counts as having
        // found its command.
        _foundCommand = false;
        if ( ! node.getAttribute().equals( "" ) )
        {
            addCommand( node.getAttribute() );
            _foundCommand = true;
        }

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTEnd node, Object data )
    {
        Object visited = data;

        // Pops the name pushed for this block, whether it came from the begin node or from the
        // block's first statement.
        removeCommand();

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTStatement node, Object data )
    {
        Object visited = data;

        //        
        // We are going to look for the next "Begin" statement
        // then we will be able to look at the next "Statement"
        // nodes until we again hit the next "Begin" statement.
        //
        processStatement( node, visited );

        // Printing is done before the children are visited; the size, attribute and valid-value
        // visits only recurse and print nothing.
        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTSize node, Object data )
    {
        Object visited = data;

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTAttribute node, Object data )
    {
        Object visited = data;

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTValidValue node, Object data )
    {
        Object visited = data;

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTNpaBlock node, Object data )
    {
        Object  visited = data;

        //        
        // We have a BLOCK with no Object associated w/ this node
        //
        writeString( "      " );                    
        // Printed at the same indent as statement fields, under the current command.
        writeString( node.getType() );
        writeString( " " );
        writeString( node.getAttribute() );
        writeNewLine();

        visited = visitNodes( node, visited );
        return visited;
    }

    public Object visit( ASTNpaFunction node, Object data )
    {
        Object  visited = data;

        //        
        // We have a FUNCTION with no VALUES associated w/ this node
        //
        writeString( "      " );                    
        writeString( node.getType() );
        writeString( " " );
        writeString( node.getAttribute() );
        writeNewLine();

        visited = visitNodes( node, visited );
        return visited;
    }

    public static void main( String[] args )
    {
        PrintCommandsVisitor    pcv = new PrintCommandsVisitor();
        // Walks the tree parsed at class load; the returned data is ignored.
        _startNode.jjtAccept( pcv, null );
    }
}
