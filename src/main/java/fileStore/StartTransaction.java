/*
 * Opens a file transfer transaction of one of two kinds. The constructor picks the nested Get or
 * Put operation by name, and eval hands every call to it. Each kind does its work while holding
 * its own one-permit semaphore. It resolves the name under the configured file directory, refuses
 * a conflicting transaction, opens a read stream (Get) or a write stream to the path plus "_$"
 * (Put), and settles the chunk size. It then records the transaction under the current session in
 * thisElem's "_transactionData" and returns the transaction id and chunk size.
 */
package fileStore;

import org.apache.oro.text.regex.MalformedPatternException;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.SemaphoreElem;
import core.StringElem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import logging.Severity;
import logging.log;

import util.FileNameOps;
import util.Parameter;

public class StartTransaction extends OperationElem
{
	/**
	 * Suffix added to the resolved path for Put output; Get treats the existence of that suffixed
	 * file on disk as a conflicting transaction.
	 */
	public static final String TEMPORARY_APPENDAGE = "_$";

	public static final String GET_TRANSACTION = "Get";
	public static final String PUT_TRANSACTION = "Put";

	/**
	 * Shared elements stored as each transaction's "type" child; searchActiveTransactionList
	 * compares their stringValue against GET_TRANSACTION and PUT_TRANSACTION.
	 */
	private static final Element _GET_TRANSACTION_ELEM = new StringElem(GET_TRANSACTION);
	private static final Element _PUT_TRANSACTION_ELEM = new StringElem(PUT_TRANSACTION);

	/**
	 * Default chunk size, read from parameter "file.transferSize" with fallback 100 * 1024 =
	 * 102400; used when the caller gives no size or one outside 1024..502400.
	 */
	private static final Element _FILE_TRANSFER_SIZE = new IntegerElem(Parameter.get("file.transferSize", 100 * 1024));

	/**
	 * Set once by the constructor, which throws if it cannot be set, so eval can always forward to
	 * it.
	 */
	private OperationElem _command;

	public Element eval( Element thisObject, ListElem params )
			throws ObjectStoreException
	{
		return _command.eval( thisObject, params );
	}

	/**
	 * The two kinds check differently. A Put is refused if any recorded transaction of either type
	 * uses the same resolved path. A Get is refused only if path + "_$" exists on disk, so two
	 * Gets of one file may both be open. Example: with a Get open on "./a.txt", a Put on "./a.txt"
	 * is refused, but a second Get is not.
	 */
	private static boolean checkForActiveTransactions( String type, String fileName )
	{
		boolean found = false;
		if( type.equals(PUT_TRANSACTION) )
			found = searchActiveTransactionList( fileName );

		else if( new File( fileName + TEMPORARY_APPENDAGE ).exists() )
			found = true;

		return found;
	}

	/**
	 * A null type matches transactions of either kind.
	 */
	private static boolean searchActiveTransactionList( String fileName )
	{
		return searchActiveTransactionList( null, fileName );
	}

	private static boolean searchActiveTransactionList( String type, String fileName )
	{
		// Expected layout: one child per session, each a map of transaction maps keyed by
		// transaction id.
		Element activeTransactions = ObjectStore.getObject("fileStore._transactionData");

		for( ElementIterator iterator = activeTransactions.iterator(); iterator.hasNext(); )
		{
			Element sessionTransactions = iterator.next();
			for( ElementIterator iterator2 = sessionTransactions.iterator(); iterator2.hasNext(); )
			{
				// An entry that throws, for example one without a "fileName" child, is skipped and
				// the scan goes on with the next.
				try
				{
					Element transaction = iterator2.next();
					if( fileName.equals(transaction.getChild("fileName").stringValue()) )
					{
						// Stops at the first match; the paths compared are the resolved paths the
						// eval methods store as "fileName".
						if( type == null || type.equals(transaction.getChild("type").stringValue()) )
							return true;
					}
				}
				catch( Exception e )
				{
				}
			}
		}
		return false;
	}

	/**
	 * The first parameter's string names the nested class, for example "Put" loads
	 * StartTransaction$Put. An unknown name, a failed instantiation or a class that is not an
	 * OperationElem ends up in the catch and is rethrown as ObjectStoreException.
	 */
	public StartTransaction( ListElem params )
	{
		String type = params.getChild(0).stringValue();
		try
		{
			_command = (OperationElem)Class.forName( "fileStore.StartTransaction$" + type ).newInstance();
		}
		catch( Exception e )
		{
			throw new ObjectStoreException( "fileStore.StartTransaction()", e );
		}
	}

	private static class Get extends OperationElem
	{
		/**
		 * Static, so every Get evaluation shares this single permit and the check-then-record
		 * sequence cannot interleave between two Gets. Put has a separate semaphore, so a Get and
		 * a Put are not serialized against each other.
		 */
		private static Element _semaphore = new SemaphoreElem(1);

		Get()
		{
		}

		/**
		 * Needs params[0] to be a map with "fileName" and an optional "transferSize". thisElem
		 * must have "getUniqueId" and "_transactionData" children.
		 */
		public Element eval( Element thisElem, ListElem params ) throws ObjectStoreException
		{
			MapElem innerMap;

			// Null or empty params throw before the semaphore is touched.
			if( params != null && params.getNumChildren() >= 1 )
			{
				Element assemblyParams = params.getChild(0);
				try
				{
					_semaphore.eval( null, new ListElem().add("acquire") );
					String fileSystemLocation = parseFileSystemInformation( assemblyParams.getChild("fileName").stringValue() );
					// Checked on the resolved path, the same form later stored as "fileName", so
					// the comparisons match.
					if( checkForActiveTransactions(GET_TRANSACTION, fileSystemLocation) )
					{
						log.write( "fileStore",  Severity.ERROR, "There is an active transaction for file " + fileSystemLocation );
						throw new ObjectStoreException( "There is an active transaction for file " + fileSystemLocation );
					}

					BufferedInputStream ioStream; 
					try
					{
						ioStream = new BufferedInputStream( new FileInputStream(fileSystemLocation) );
					}
					catch( Exception e )
					{
						log.write( "fileStore", Severity.ERROR, "Cannot read file", e );
						throw new ObjectStoreException( "Cannot read file", e );
					}

					Element transferSize;
					{
						Element paramsTransferSize = _FILE_TRANSFER_SIZE;
						try
						{
							paramsTransferSize = assemblyParams.getChild("transferSize");
							// Out-of-range sizes fall back to the default rather than failing.
							// Example: 512 and 600000 both become 102400 when the parameter is
							// unset, and 4096 is kept. A missing child leaves the default through
							// the catch below.
							if( (paramsTransferSize.intValue() < 1 * 1024 ) || (paramsTransferSize.intValue() > 502400) )
								paramsTransferSize = _FILE_TRANSFER_SIZE;
						}
						catch( NoSuchElementException e )
						{
						}
						transferSize = paramsTransferSize;
					}

					{
						Element transactionId;

						{
							// The "getUniqueId" child supplies the key under which the transaction
							// is stored and the id returned to the caller.
							Element EnvelopeselfObject = thisElem.getChild("getUniqueId");
												transactionId = EnvelopeselfObject;
							
						}
						Element sessionTransactions;

						{
							String uniqueString;

							{
								// The current session's name keys this session's map of
								// transactions.
								String EnvelopesessionName = ObjectStore.callRule("GetCurrentSession", null).stringValue();
								uniqueString = EnvelopesessionName;
							}
							Element sessionTransactionsTmp;

							{
								Element EnvelopetransactionData = thisElem.getChild("_transactionData");
								String EnvelopeuniqueString = uniqueString;
									try
									{
										sessionTransactionsTmp = EnvelopetransactionData.getChild( uniqueString );
									}
									catch( NoSuchElementException e )
									{
										// First transaction of this session: watch for the session being released
										ObjectStore.callMethod( uniqueString, "addObserver", new ListElem().add("released").add( ObjectStore.getName(thisElem) + "._observer") );
										// The new empty map is stored under the session name, so
										// later transactions of the same session find it and the
										// observer is registered only once.
										Element EnvelopeNewInnerMap;

										{
											MapElem mapElem = new MapElem();
											EnvelopeNewInnerMap = mapElem;
										}
										sessionTransactionsTmp = EnvelopeNewInnerMap;
										EnvelopetransactionData.addChild( EnvelopeuniqueString, sessionTransactionsTmp );
									}
								
							}
							sessionTransactions = sessionTransactionsTmp;
						}
						{
							Element transaction;

													{
														MapElem mapElem = new MapElem();
														transaction = (Element)mapElem;
													}
							// Every record holds the type, resolved path, chunk size and open
							// stream, wrapped in an ObjectElem so later steps can reach the stream
							// by transaction id.
							transaction.addChild( "type", _GET_TRANSACTION_ELEM );

							transaction.addChild( "fileName", new StringElem(fileSystemLocation) );
							transaction.addChild( "transferSize", transferSize );
							transaction.addChild( "ioStream", new ObjectElem(ioStream) );

							sessionTransactions.addChild( transactionId.stringValue(), transaction );
						}
				
						{
							MapElem result;

							{
								Element mapElem;

															{
															Element structureElem;

																{
																	MapElem mapElem2 = new MapElem();
																	structureElem = (Element)mapElem2;
																}
																// The caller gets the effective chunk size back,
																// which may differ from the one it asked for.
																structureElem.addChild( "transactionId", transactionId );
																structureElem.addChild( "transferSize", transferSize );
																mapElem = structureElem;
															}
								result = (MapElem)mapElem;
							}
							innerMap = result;
						}
					}
						}
					finally
					{
							// Runs on every exit path, including the conflict and open-failure
							// throws above, so a failure does not leave the permit held.
							_semaphore.eval( null, new ListElem().add("release") );
					}
				}
				else
				{
					throw new NoSuchElementException( "No parameters provided." );
				}
				return innerMap;
			}

		/**
		 * Joins parameter "directories.fileDir" (default ".") with "/" and the name before the
		 * path is checked.
		 */
		private String parseFileSystemInformation( String fileName )
		{
			String fileDir = Parameter.get("directories.fileDir", ".");

			String filePath = fileDir + "/" + fileName;
			String normalizedFilePath;

			// Normalize the path separators, then reject any parent directory references
			try
			{
				normalizedFilePath = FileNameOps.substitutePathSep( filePath );
			}
			catch( MalformedPatternException e )
			{
				log.write( "fileStore", Severity.ERROR, "Unable to create pattern for substitution", e );
				throw new ObjectStoreException( "Unable to create pattern for substitution", e);
			}

			// This is a plain substring test, so "x/../y" and also "report..txt" are both
			// rejected.
			if( normalizedFilePath.indexOf("..") != -1 )
			{
				log.write( "fileStore", Severity.ERROR, "Unsupported use of .. in filename" );
				throw new ObjectStoreException( "Unsupported use of .. in filename "  + normalizedFilePath);
			}
			return normalizedFilePath;
		}

	}



	private static class Put extends OperationElem
	{
		/**
		 * Serializes Put evaluations only; Get holds a different semaphore.
		 */
		private static Element _semaphore = new SemaphoreElem(1);

		Put()
		{
		}

		public Element eval( Element thisElem, ListElem params ) throws ObjectStoreException
		{
			MapElem innerMap;

			if( params != null && params.getNumChildren() >= 1 )
			{
				Element assemblyParams = params.getChild(0);
				try
				{
					_semaphore.eval( null, new ListElem().add("acquire") );
					String fileSystemLocation = parseFileSystemInformation( assemblyParams.getChild("fileName").stringValue() );
					// A Put conflicts with any recorded Get or Put on the same resolved path.
					if( checkForActiveTransactions(PUT_TRANSACTION, fileSystemLocation) )
					{
						log.write( "fileStore",  Severity.ERROR, "There is an active transaction for file " + fileSystemLocation );
						throw new ObjectStoreException( "There is an active transaction for file " + fileSystemLocation );
					}

					BufferedOutputStream ioStream; 
					try
					{
						// Output goes to the path plus "_$", not to the path itself.
						// FileOutputStream truncates any file already there, and this is the file
						// whose existence Get's check looks for.
						ioStream = new BufferedOutputStream( new FileOutputStream(fileSystemLocation + TEMPORARY_APPENDAGE) );
					}
					catch( Exception e )
					{
						log.write( "fileStore", Severity.ERROR, "Cannot create file", e );
						throw new ObjectStoreException( "Cannot create file", e );
					}

					Element transferSize;
					{
						Element paramsTransferSize = _FILE_TRANSFER_SIZE;
						try
						{
							paramsTransferSize = assemblyParams.getChild("transferSize");
							// Same rule as in Get: below 1024 or above 502400 falls back to the
							// default.
							if( (paramsTransferSize.intValue() < 1 * 1024 ) || (paramsTransferSize.intValue() > 502400) )
								paramsTransferSize = _FILE_TRANSFER_SIZE;
						}
						catch( NoSuchElementException e )
						{
						}
						transferSize = paramsTransferSize;
					}

					{
						Element transactionId;

						{
							Element EnvelopeselfObject = thisElem.getChild("getUniqueId");
												transactionId = EnvelopeselfObject;
							
						}
						Element sessionTransactions;

						{
							String uniqueString;

							{
								String EnvelopesessionName = ObjectStore.callRule("GetCurrentSession", null).stringValue();
								uniqueString = EnvelopesessionName;
							}
							Element sessionTransactionsTmp;

							{
								Element EnvelopetransactionData = thisElem.getChild("_transactionData");
								String EnvelopeuniqueString = uniqueString;
									try
									{
										sessionTransactionsTmp = EnvelopetransactionData.getChild( uniqueString );
									}
									catch( NoSuchElementException e )
									{
										// First transaction of this session: watch for the session being released
										ObjectStore.callMethod( uniqueString, "addObserver", new ListElem().add("released").add( ObjectStore.getName(thisElem) + "._observer") );
										Element EnvelopeNewInnerMap;

										{
											MapElem mapElem = new MapElem();
											EnvelopeNewInnerMap = mapElem;
										}
										sessionTransactionsTmp = EnvelopeNewInnerMap;
										EnvelopetransactionData.addChild( EnvelopeuniqueString, sessionTransactionsTmp );
									}
								
							}
							sessionTransactions = sessionTransactionsTmp;
						}
						{
							Element transaction;

													{
														MapElem mapElem = new MapElem();
														transaction = (Element)mapElem;
													}
							// Marks the record as a Put, which affects only how
							// searchActiveTransactionList matches by type.
							transaction.addChild( "type", _PUT_TRANSACTION_ELEM );

							transaction.addChild( "fileName", new StringElem(fileSystemLocation) );
							transaction.addChild( "transferSize", transferSize );
							transaction.addChild( "ioStream", new ObjectElem(ioStream) );

							sessionTransactions.addChild( transactionId.stringValue(), transaction );
						}
				
						{
							MapElem result;

							{
								Element mapElem;

															{
															Element structureElem;

																{
																	MapElem mapElem2 = new MapElem();
																	structureElem = (Element)mapElem2;
																}
																structureElem.addChild( "transactionId", transactionId );
																structureElem.addChild( "transferSize", transferSize );
																mapElem = structureElem;
															}
								result = (MapElem)mapElem;
							}
							innerMap = result;
						}
					}
						}
					finally
					{
							_semaphore.eval( null, new ListElem().add("release") );
					}
				}
				else
				{
					throw new NoSuchElementException( "No parameters provided." );
				}
				return innerMap;
			}

		/**
		 * Like Get's version, but also makes sure the target's parent directory exists before the
		 * stream is opened.
		 */
		private String parseFileSystemInformation( String fileName )
		{
			String fileDir = Parameter.get("directories.fileDir", ".");

			String filePath = fileDir + "/" + fileName;
			String normalizedFilePath;

			// Normalize the path separators, then reject any parent directory references
			try
			{
				normalizedFilePath = FileNameOps.substitutePathSep( filePath );
			}
			catch( MalformedPatternException e )
			{
				log.write( "fileStore", Severity.ERROR, "Unable to create pattern for substitution", e );
				throw new ObjectStoreException( "Unable to create pattern for substitution", e);
			}

			if( normalizedFilePath.indexOf("..") != -1 )
			{
				log.write( "fileStore", Severity.ERROR, "Unsupported use of .. in filename" );
				throw new ObjectStoreException( "Unsupported use of .. in filename "  + normalizedFilePath);
			}
			try
			{
				// Ensure that the directory being written to exists
				int lastPathIndex = normalizedFilePath.lastIndexOf(File.separator);
				// For "./dir/a.txt" this gives "./dir". If no File.separator is present,
				// lastIndexOf returns -1, substring throws, and the catch below reports it.
				String directoryName = normalizedFilePath.substring(0, lastPathIndex);
				File targetDirectory = new File(directoryName);

				// isDirectory short-circuits for an existing directory; otherwise mkdirs creates
				// all missing parents and fails only if creation fails.
				if( !((targetDirectory.isDirectory() || targetDirectory.mkdirs()) ))
				{
					log.write( "fileStore",  Severity.ERROR, "Unable to create directory " + targetDirectory.toString() );
					throw new ObjectStoreException( "Unable to create directory " + targetDirectory.toString()  );
				}
			}
			catch( Exception e )
			{
				// Catches every exception in the block, including the ObjectStoreException thrown
				// just above, and rethrows it under this message with the original as its cause.
				log.write( "fileStore",  Severity.ERROR, "Security manager prevented directory creation", e );
				throw new ObjectStoreException( "Security manager prevented directory creation", e );
			}
			return normalizedFilePath;
		}

	}



}
