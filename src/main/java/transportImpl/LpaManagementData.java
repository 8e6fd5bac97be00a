/*
 * Builds and parses one LPA management packet through a pair of byte streams over a shared buffer.
 * Writes go to a growable output stream. The first read after any write copies everything written
 * so far into _buffer and rebuilds the input stream over it, so reading restarts from the first
 * byte. The read helpers decode bytes, big-endian shorts and ints, length-prefixed blocks and
 * zero-terminated text fields, and turn I/O failures into null or zero.
 */
package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import transport.DeviceData;

import util.Debug;

public class LpaManagementData extends ManagementDataImpl  {

	private String _mode;

	private ByteArrayInputStream _byteInputStream;
	private DataInputStream _dataInputStream;
	private ByteArrayOutputStream _byteOutputStream;
	private DataOutputStream _dataOutputStream;

	/**
	 * Snapshots the output bytes into _buffer and reads from the start of that snapshot; any mark
	 * set on the old input stream is lost.
	 */
	public void syncInputWithOutput() {
		_buffer = _byteOutputStream.toByteArray();
		_byteInputStream = new ByteArrayInputStream(_buffer);
		_dataInputStream = new DataInputStream(_byteInputStream);
	}

	/**
	 * Seeds a fresh output stream with the buffer so later writes append after it; the write also
	 * switches the mode to write.
	 */
	public void syncOutputWithInput() {
		_byteOutputStream = new ByteArrayOutputStream();
		_dataOutputStream = new DataOutputStream(_byteOutputStream);
		try {
			writeByteArray(_buffer);
		} catch (IOException e) { }
	}

    	public void markInput(int readAheadLimit) {
        	_dataInputStream.mark(readAheadLimit);
	}

        public void resetInput() throws IOException {
                _dataInputStream.reset();
	}

        /**
         * Switching to read mode first makes bytes just written count as available.
         */
        public int inputAvailable() throws IOException {
		setReadMode();
		return _dataInputStream.available();
	}

        public int outputSize(byte mode) throws IOException {
		return _dataOutputStream.size();
	}

        public byte readByte() throws IOException {
	    	setReadMode();
	    	return _dataInputStream.readByte();
	}

        public void writeByte(byte b) throws IOException {
	    	setWriteMode();
	    	_dataOutputStream.writeByte((int) (b & 0xFF));
	}

        public short readShort() throws IOException {
	    	setReadMode();
	    	return _dataInputStream.readShort();
	}

        public void writeShort(short s) throws IOException {
	    	setWriteMode();
	    	_dataOutputStream.writeShort((int) (s & 0xFFFF));
	}

        public int readInt() throws IOException {
	    	setReadMode();
	    	return _dataInputStream.readInt();
	}

        public void writeInt(int i) throws IOException {
	    	setWriteMode();
	    	_dataOutputStream.writeInt((int) (i & 0xFFFFFFFF));
	}

        public int readByteArray(byte[] buf) throws IOException {
	    	setReadMode();
	    	return _dataInputStream.read(buf);
	}

        public int readByteArray(byte[] buf, int offset, int length)
            throws IOException {
	    	setReadMode();
	    	return _dataInputStream.read(buf, offset, length);
    	}

        public void writeByteArray(byte[] buf) throws IOException {
	    	setWriteMode();
	    	_dataOutputStream.write(buf);
	}

	public int skipBytes(int n) throws IOException {
		setReadMode();
		return _dataInputStream.skipBytes(n);
	}

	/**
	 * Resyncs only on a change from write to read, so a run of reads keeps its position.
	 */
	private void setReadMode() {   	// LPA mode behavior
		if("write".equals(_mode)) {
			_mode="read";
			syncInputWithOutput();
		}
	}

	/**
	 * Leaves the output stream intact, so new writes append to what was written before.
	 */
	private void setWriteMode() {  	// LPA mode behavior
		if("read".equals(_mode)) {
			_mode="write";
		}
	}

	public boolean isInputAvailable() {
	    	try {
			if(inputAvailable()>0) {
				return true;
			}
			else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
    	}

    	public byte[] readRemainingData() {
	    	try {
			int n = inputAvailable();
			byte[] buf = new byte[n];
			for(int i=0; i < n; ++i) {
				buf[i] = readByte();
			}
			return buf;
		} catch (IOException e) {
			return null;
		}
    	}

    	private int readByteCount() throws IOException {
		return (int) (readByte() & 0xFF);
	}

    	/**
    	 * The first byte is an unsigned count from 0 to 255; a count byte of 0x05 reads the next
    	 * five bytes. A stream that ends early gives null.
    	 */
    	public byte[] readByteData() {
		try {
			byte[] buf = new byte[readByteCount()];
			for(int i=0; i < buf.length ; ++i) {
				buf[i] = readByte();
			}
			return buf;
		} catch (IOException e) {
			return null;
		}
	}

    	private int readWordCount() throws IOException {
		return (int) (readShort() & 0xFFFF);
	}

    	/**
    	 * Uses a two-byte big-endian unsigned count, up to 65535, instead of one byte.
    	 */
    	public byte[] readByteDataLong() {
		try {
			byte[] buf = new byte[readWordCount()];
			for(int i=0; i < buf.length ; ++i) {
				buf[i] = readByte();
			}
			return buf;
		} catch(IOException e) {
			return null;
		}
	}

    	/**
    	 * Consumes a fixed field of fieldSize bytes, or fewer if the stream ends first, and
    	 * returns the text before the first zero byte.
    	 */
    	public String readAscii(int fieldSize, String charset) {
	    	try {
			byte[] buf = new byte[fieldSize];
			int n=inputAvailable();       // preserve remaining data
			int i=0;

			// Example: fieldSize 8 and bytes 'A','B',0x00 stop with i at 2 after three bytes are
			// read.
			for(i=0; i<buf.length && i<n ;++i) {  // check remaining data
				if((buf[i] = readByte()) == (byte) 0x00) {
					break;
				}
			}

			// Starting at i+1 steps past the terminator; the example skips five more bytes, eight
			// in all. With no zero byte i equals fieldSize and nothing is skipped.
			for(int j=i+1; j<buf.length && j<n ;++j) {// skip the rest of the field
		    		readByte();
			}

			try {
				return new String(buf,0,i,charset);
			} catch(java.io.UnsupportedEncodingException e) {
				return new String(buf,0,i);
			}
		} catch(IOException e) {
			return null;
		}
    	}

    	public int readBlockCount() {
	    	try {
			return readByteCount();
		} catch(IOException e) {
			return 0;
		}
    	}

    	public int readBlock2Count() {
	    	try {
		    	return readWordCount();
		} catch(IOException e) {
		    	return 0;
		}
    	}

	// routines to support LPA get options
	private void setPacketLength(){	// LPA options
		try {
			int len=_buffer.length -3;
			_buffer[2] = (byte) (len & 0x00FF);
			_buffer[1] = (byte) ((len >>> 8) & 0x00FF);
		} catch (ArrayIndexOutOfBoundsException e)	{
			Debug.DUMP(e);
		}
	}

	private int getPacketLength(){    // LPA options
		return (byte)(_buffer[1]&0xFF)<<8 | (byte)(_buffer[2] & 0xFF);
	}

	public byte[] getPacket(){	    // LPA options
		setReadMode();
		return _buffer;
	}

	public byte[] toByteArray(){	    // LPA options
		setReadMode();
		return _buffer;
	}

	public boolean responseExpected(){	    // LPA options
		return true;
	}

	/**
	 * Marks the response complete at once and appends its bytes to the output stream after any
	 * bytes already there; the sequence number and last-packet flag are not consulted.
	 */
	public void addResponsePacket(byte[] data,short seqNum,boolean lastPktFlag){
			_responseComplete = true;
			try{
				writeByteArray(data);
			}catch(IOException e){};
	}

      /**
       * Starts in write mode with an empty snapshot, so the packet is built by writes and read
       * back afterwards.
       */
      public LpaManagementData(DeviceData deviceData) {

		_protocol = "LPA";
		_mode = "write";
		_buffer = null;
		_byteOutputStream = new ByteArrayOutputStream();
		_dataOutputStream = new DataOutputStream(_byteOutputStream);
		syncInputWithOutput();
		_deviceData=deviceData;
	}

	public LpaManagementData(byte[] buffer, DeviceData deviceData) {
		_protocol = "LPA";
		_mode = "read";
		_buffer = buffer;
                // create our input stream from the given byte array
                _byteInputStream = new ByteArrayInputStream(_buffer);
                _dataInputStream = new DataInputStream(_byteInputStream);
                // create an output stream to match the byte array
                syncOutputWithInput();
		_deviceData=deviceData;
	}
}
