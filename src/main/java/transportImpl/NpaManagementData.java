/*
 * Builds and parses NPA management packets through a pair of byte streams over a shared buffer,
 * and reassembles multi-packet responses. Writes go to a growable output stream. The first read
 * after any write copies the output into _buffer and rebuilds the input stream over it, so reading
 * restarts from byte 0. getPacket patches the two length bytes before handing the buffer out.
 * Response packets are collected by sequence number until all have arrived, then merged behind a
 * single five-byte header.
 */
package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import transport.DeviceData;

import util.Debug;

public class NpaManagementData extends ManagementDataImpl {

	private String _mode;
	private boolean _modeChanged=false;

	private ByteArrayInputStream _byteInputStream;
	private DataInputStream _dataInputStream;
	private ByteArrayOutputStream _byteOutputStream;
	private DataOutputStream _dataOutputStream;

	private Hashtable _NPAPacketList;
	private short _lastSequenceNumber;
	private boolean _lastPacketReceived;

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

        public void writeByteArray(byte[] buf) throws IOException {
	    	setWriteMode();
	    	_dataOutputStream.write(buf);
	}

	/**
	 * Resyncs only on a change from write to read, so a run of reads keeps its position.
	 */
	private void setReadMode() {   	// NPA mode behavior
		if("write".equals(_mode)) {
			_mode="read";
			syncInputWithOutput();
		}
	}

	/**
	 * Leaves the output stream intact, so new writes append to what was written before.
	 */
	private void setWriteMode() {  	// NPA mode behavior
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
    	 * The first byte is an unsigned count from 0 to 255; a count byte of 0x03 reads the next
    	 * three bytes. A stream that ends early gives null.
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
    	 * returns the text before the first zero byte. Example: fieldSize 6 and 'H','I',0x00 leave
    	 * i at 2, then three more bytes are skipped, six in all.
    	 */
    	public String readAscii(int fieldSize, String charset) {
	    	try {
			byte[] buf = new byte[fieldSize];
			int n=inputAvailable();       // preserve remaining data
			int i=0;

			for(i=0; i<buf.length && i<n ;++i) {  // check remaining data
				if((buf[i] = readByte()) == (byte) 0x00) {
					break;
				}
			}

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

	/**
	 * The field width comes from a leading unsigned count byte; readAsciiDataLong uses a two-byte
	 * count instead.
	 */
	public String readAsciiData(String charset) {
		try {
			return readAscii(readByteCount(),charset);
		} catch(IOException e) {
			return null;
		}
	}

	public String readAsciiDataLong(String charset) {
		try {
			return readAscii(readWordCount(),charset);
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

	// routines to support NPA get options
	private void setPacketLength(){	// NPA options
		// Writes the byte count after the three-byte prefix into bytes 1 and 2, high byte first. A
		// 10-byte buffer gets 7, so byte 1 is 0x00 and byte 2 is 0x07. A buffer shorter than 3
		// bytes is only logged.
		try {
			int len=_buffer.length -3;
			_buffer[2] = (byte) (len & 0x00FF);
			_buffer[1] = (byte) ((len >>> 8) & 0x00FF);
		} catch (ArrayIndexOutOfBoundsException e)	{
			Debug.DUMP(e);
		}
	}

	private int getPacketLength(){    // NPA options
		return (byte)(_buffer[1]&0xFF)<<8 | (byte)(_buffer[2] & 0xFF);
	}

	/**
	 * Switching to read mode first makes _buffer hold everything written; the length is then
	 * patched into that same array.
	 */
	public byte[] getPacket(){	    // NPA options
		setReadMode();
		setPacketLength();
		return _buffer;
	}

	public byte[] toByteArray(){	    // NPA options
		return getPacket();
	}

	public boolean responseExpected(){	    // NPA options
		setReadMode();
		// Tests bit 0x10 of byte 3, so a value of 0x30 gives true and 0x20 gives false; the buffer
		// must hold at least four bytes.
		if((((byte)_buffer[3])&0x10)==0x10){		//Response flag bit
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Reset on each call, so the flag is true only after the call that completes the set.
	 */
	public void addResponsePacket(byte[] data,short seqNum,boolean lastPktFlag){
		_responseComplete = false;
		// Sequence 0 flagged last means a one-packet reply, which is appended as received without
		// repacking.
		if(lastPktFlag && seqNum==0){			// one response packet only
			_responseComplete=true;
			try{
				writeByteArray(data);
			}catch(IOException e){};
			return;
		}

		if(_NPAPacketList==null){		// first response packet
			_NPAPacketList = new Hashtable();
			_lastPacketReceived=false;
		}

		// A repeated sequence number overwrites its entry, so duplicates do not inflate the count
		// used below.
		_NPAPacketList.put(new Short(seqNum),data);

		if(lastPktFlag){
			_lastPacketReceived=true;
			_lastSequenceNumber=seqNum;
			// Sequence numbers start at 0, so the last number plus one is the total; this succeeds
			// only if every earlier packet is already stored.
			if(_NPAPacketList.size()==seqNum+1){

				_responseComplete=true;
			}
		}else{
			// Covers a last packet that arrived early. Example: packets 2 (last), 0, then 1
			// arrive; the map size reaches 3 equal to 2+1 on packet 1.
			if(_lastPacketReceived && _NPAPacketList.size()==_lastSequenceNumber+1){
				// have the last packet and we have size of sequence in packets
				_responseComplete=true;
			}
		}

		if(_responseComplete){
			rePacketize();
			_NPAPacketList=null;
		}
	}

	/**
	 * Merges the stored packets into one. Each stored packet starts with a five-byte header: type,
	 * a two-byte length, status and task ID. Header values come from packet 0, with bit 0x20 of
	 * the status cleared; if packet 0 is too short the defaults stay.
	 */
	private void rePacketize() {
		byte[] data;
		byte sequenceType=(byte)0xA5;;
		byte status=(byte)0x00;
		byte taskID=(byte)0x00;
		//Load header, status, and taskID from first packet
		data=(byte[])_NPAPacketList.get(new Short((short)0));
		ByteArrayInputStream hseInputStream = new ByteArrayInputStream(data);
		DataInputStream hseDataInputStream = new DataInputStream(hseInputStream);
		ByteArrayOutputStream hseByteOutputStream = new ByteArrayOutputStream();

		try{
			sequenceType= hseDataInputStream.readByte();	hseDataInputStream.readShort();
			status=(byte)(hseDataInputStream.readByte()&(int)~0x20);
			taskID= hseDataInputStream.readByte();
		}catch(IOException e){};

		int length=0;
			//Append each packet's payload, skipping its 5-byte header
		for(short x=0; x<=_NPAPacketList.size()-1; x++){
			data=(byte[])_NPAPacketList.get(new Short(x));
			hseByteOutputStream.write(data,5,data.length-5);
			length+=data.length-5;
		}
		try{
			writeByte(sequenceType);
			// The length counts status and task ID plus the payload. Example: packets of 105, 105
			// and 50 bytes give a 245-byte payload and a length of 247.
			writeShort((short)(2+length));
			writeByte(status);
			writeByte(taskID);
			writeByteArray(hseByteOutputStream.toByteArray());
		}catch(IOException e){};
		_NPAPacketList=null;
	}

	/**
	 * Starts in write mode with an empty snapshot, so the packet is built by writes and read back
	 * afterwards.
	 */
	public NpaManagementData(DeviceData deviceData) {
		_protocol = "NPA";
		_mode = "write";
		_buffer = null;
		_byteOutputStream = new ByteArrayOutputStream();
		_dataOutputStream = new DataOutputStream(_byteOutputStream);
		syncInputWithOutput();
		_deviceData=deviceData;
	}

	public NpaManagementData(byte[] buffer, DeviceData deviceData) {
		_protocol = "NPA";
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
