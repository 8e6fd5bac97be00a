/*
 * Holds a management request or response as XML bytes, using an output stream that collects writes
 * and an input stream that reads a snapshot of them. The _mode string ties the two together: each
 * write sets "write" and appends to the output stream, and the first read, getPacket or
 * toByteArray after a write copies the output into _buffer and restarts input from its start.
 * initializeRequest splits that buffer into numbered packets for sending, and removeRequestPacket
 * marks the request done once all of them are removed. addResponsePacket gathers reply packets by
 * sequence number and appends them in order once all have arrived. serializeData and deserialize
 * convert a Hashtable to and from those bytes through the MACON XML serializer.
 */
package transportImpl;

import commands.XmlSerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import logging.Severity;
import logging.log;

import transport.DeviceData;
import transport.PacketControlInfo;
import transport.PacketVector;

/**
 * Sending assumes the DeviceData given to a constructor is a SendXmlntDeviceData, because
 * initializeRequest casts it to that type.
 */
public class XmlManagementData extends ManagementDataImpl
{
    /**
     * Either "read" or "write". After construction only setReadMode and setWriteMode change it,
     * and only a change from write to read rebuilds the input stream.
     */
    private String _mode;
    private DataInputStream _dataInputStream;
    private ByteArrayInputStream _byteInputStream;
    private DataOutputStream _dataOutputStream;
    private ByteArrayOutputStream _byteOutputStream;
    /**
     * Reply packets keyed by Short sequence number. The table is created by the first packet of a
     * multi-packet reply and set back to null once the reply is complete.
     */
    private Hashtable _XMLPacketList;
    /**
     * Sequence number of the packet flagged last. Together with _lastPacketReceived it lets
     * completion be detected when the last packet arrives before earlier ones.
     */
    private short _lastSequenceNumber;
    private boolean _lastPacketReceived;
    
    protected PacketVector _packets;

    /**
     * Rebuilds _packets from the current buffer, one PacketControlInfo per chunk of at most the
     * device's maximum packet length, numbered from 0 with retry count 0. With a maximum of 100, a
     * 250-byte buffer gives packets 0 and 1 of 100 bytes and packet 2 of 50 bytes marked done. A
     * 200-byte buffer gives two packets, the second marked done because nothing is left after it.
     * An empty buffer still gives one empty packet 0 marked done.
     */
    public void initializeRequest(short graphID)
    {
        // Drops the packets of any earlier request so that numbering restarts at 0.
        _packets.clear();
        // toByteArray goes through getPacket, which switches to read mode, so the split covers
        // everything written so far.
        ByteArrayInputStream data =
            new ByteArrayInputStream(this.toByteArray());
        boolean done = false;
        int maxPacketLength = _deviceData.getMaxPacketLength();
        _packets.setMaximumNumberOutstandingPackets(
            ((SendXmlntDeviceData) _deviceData).
            getMaxNumberOutstandingPackets());

        try
        {
            byte[] dataArray = new byte[maxPacketLength];
            short sequenceNumber = 0;

            while(!done)
            {
                int numberBytesRead = data.read(dataArray);
                byte[] packetData;
                // read returns -1 only on the first pass over an empty buffer. A full chunk with
                // nothing after it is caught by the available() check below.
                if (numberBytesRead == -1)
                {
                    done = true;
                    packetData = new byte[0];
                }
                else if (numberBytesRead != maxPacketLength)
                {
                    //If there's less data we might be done
                    done = true;
                    // Copies just the bytes read, so the last packet carries no leftover bytes
                    // from the earlier, longer chunk.
                    packetData = new byte[numberBytesRead];
                    System.arraycopy(
                        dataArray, 0, packetData, 0, numberBytesRead);
                }
                else if (data.available() == 0)
                {
                    //If the input stream has no data left we might be done
                    done = true;
                    packetData = dataArray;
                }
                else
                    packetData = dataArray;

                PacketControlInfo pci = new PacketControlInfo();
                pci.setSequenceNumber(sequenceNumber);
                pci.setCurrentRetry(0);
                // The done flag tells prepareForSend which packet ends the request.
                pci.setData(
                    ((SendXmlntDeviceData) 
                    _deviceData).
                    prepareForSend(
                    packetData, graphID,
                    sequenceNumber, done));
                _packets.put(sequenceNumber, pci);
          
                sequenceNumber++;
            }
        }
        catch (IOException e)
        {
            log.write(
                "transport",
                Severity.ERROR,
                "Problem initializing XML request.", e); 
            // On a read failure no partial request is left behind.
            _packets.clear();
        }        
    }

    /**
     * Keeps a copy of the table in _userDefinedData, which deserialize later passes to the
     * serializer. It then appends the XML text's bytes, in the platform default charset, to the
     * output stream.
     */
    public void serializeData(Hashtable data) throws Exception
    {
        // save the user-defined data in a local hashtable
        _userDefinedData = (Hashtable)data.clone();
        // write the serialized data to the byte output stream
        String serializedData =
            XmlSerializerFactory.getInstance()
                                .getSerializer(XmlSerializerFactory.MACON)
                                .serialize(data);
        writeByteArray(serializedData.getBytes());
    }

    /**
     * Get the user-defined data.
     */
    public Hashtable deserialize() throws Exception
    {
        // Deserializes every byte written so far and does not change the mode.
        byte[] ba = _byteOutputStream.toByteArray();
        return (Hashtable)XmlSerializerFactory.getInstance()
                                              .getSerializer(XmlSerializerFactory.MACON)
                                              .deserialize(ba, _userDefinedData);
    }

    public PacketControlInfo getNextRequestPacket()
    {
        return (PacketControlInfo)_packets.next();
    }

    public PacketControlInfo getSpecifiedRequestPacket(int sequence)
    {
        return (PacketControlInfo)_packets.get(sequence);
    }

    public void removeRequestPacket(int seq)
    {
        _packets.remove(seq);
        // _requestComplete becomes true once the packet vector is empty after a removal.
        if (_packets.isEmpty())
        {  
            _requestComplete = true;
        }
    }

    public void syncInputWithOutput()
    {
        // Snapshots the output into _buffer and starts a fresh input stream at offset 0, so any
        // earlier read position is lost.
        _buffer = _byteOutputStream.toByteArray();
        _byteInputStream = new ByteArrayInputStream(_buffer);
        _dataInputStream = new DataInputStream(_byteInputStream);
    }

    public void syncOutputWithInput()
    {
        // Starts a new output stream holding a copy of _buffer. Because writeByteArray switches to
        // write mode, the read constructor ends in "write" mode, and the first read then rebuilds
        // input from these same bytes.
        _byteOutputStream = new ByteArrayOutputStream();
        _dataOutputStream = new DataOutputStream(_byteOutputStream);
        //_buffer should contain the initial data array.
        //It is a good idea to write it to the _dataOutputStream
        try
        {
            this.writeByteArray(_buffer);
        }
        catch (IOException e)
        {
            //No damage done.  This should never happen
        }
    }

    public int inputAvailable() throws IOException
    {
        // Does not switch mode, so it counts only what is left of the last snapshot.
        return _dataInputStream.available();
    }

    public byte readByte() throws IOException
    {
        setReadMode();
        return _dataInputStream.readByte();
    }

    public void writeByteArray(byte[] outData) throws IOException
    {
        setWriteMode();
        _dataOutputStream.write(outData);
    }

    private void setReadMode()
    {
        // Only a change from write to read takes a new snapshot; repeated reads continue from the
        // current position.
        if("write".equals(_mode))
        {
            _mode = "read";
            syncInputWithOutput();
        }
    }

    private void setWriteMode()
    {
        // The output stream is never reset here, so writes made after reads append to everything
        // already written.
        if("read".equals(_mode))
        {
            _mode = "write";
        }
    }

    public byte[] readRemainingData()
    {
        try
        {
            setReadMode();
            // setReadMode runs first so that the count covers every byte written before this call.
            int numberRemainingBytes = this.inputAvailable();
            byte[] byteArray = new byte[numberRemainingBytes];
            for(int i = 0; i < numberRemainingBytes; i++)
            {
                byteArray[i] = this.readByte();
            }
            return byteArray;
        }
        catch(IOException ioe)
        {
            // A failed read gives null, not an empty array.
            return null;
        }
    }

    public byte[] getPacket()
    {
        setReadMode();
        // Returns the _buffer array itself; after a write it holds every byte written so far.
        return _buffer;
    }

    public byte[] toByteArray()
    {
        return getPacket();
    }

    public boolean responseExpected()
    {
        //A response is always expected
        setReadMode();
        // Switches to read mode as a side effect, so the written request is snapshotted into
        // _buffer.
        return true;
    }

    public void addResponsePacket(
        byte[] packet, short sequenceNumber, boolean lastResponsePacket)
    {
        // Reset on every call and set again only when this packet completes the reply.
        _responseComplete = false;
        // A one-packet reply (sequence 0, flagged last) is written out directly without using the
        // table.
        if (lastResponsePacket && (sequenceNumber == 0))
        {
            _responseComplete = true;
            try
            {
                this.writeByteArray(packet);                
            }
            catch (IOException e)
            {
            }
            return;
        }

        //Collect the packets by sequence number
        if (_XMLPacketList == null)
        {
           _XMLPacketList = new Hashtable();
           _lastPacketReceived = false;
        }
        // A repeated sequence number replaces the earlier packet and does not grow the table.
        _XMLPacketList.put(new Short(sequenceNumber), packet);

        // Example: packets 0, 2 (last) and 1 arrive. After 2 the table holds 2 entries, not 3, so
        // the reply waits. When 1 arrives, _lastPacketReceived is already set and size 3 equals
        // 2+1, so the reply completes.
        if (lastResponsePacket)
        {
            _lastPacketReceived = true;
            _lastSequenceNumber = sequenceNumber;
            if (_XMLPacketList.size() == (sequenceNumber+1))
                _responseComplete = true;
        }
        else if (_lastPacketReceived)
        {
            if (_XMLPacketList.size() == (_lastSequenceNumber+1))
                _responseComplete = true;
        }

        if (_responseComplete)
        {
            rePacketize();
            _XMLPacketList = null;
        }
    }

    private void rePacketize()
    {
        //get the data into a ByteArrayOutputStream
        ByteArrayOutputStream reConstructedPacket = new ByteArrayOutputStream();
        // Looks up each number from 0 to size-1, which relies on the keys being exactly that
        // range.
        for (short i=0; i < _XMLPacketList.size(); i++)
        {
            byte[] packet =
                (byte[]) _XMLPacketList.get(new Short(i));
            reConstructedPacket.write(packet, 0, packet.length);
        }

        //write the data to the current parameter DataOutputStream
        try
        {
            // Appends the joined reply to the output stream, and the next read snapshots it.
            this.writeByteArray(reConstructedPacket.toByteArray());
        }
        catch(IOException e)
        {
        }
        _XMLPacketList = null;
    }

    /**
     * Constructor for the case that we are writing data
     * @param deviceData The device data
     */
    public XmlManagementData(DeviceData deviceData)
    {
        _protocol = "XML";
        _mode = "write";
        _buffer = null;
        _byteOutputStream = new ByteArrayOutputStream();
        _dataOutputStream = new DataOutputStream(_byteOutputStream);
        // _buffer becomes an empty array and the input stream is empty, so reads before any write
        // see no data.
        syncInputWithOutput();
        _deviceData = deviceData;
        _packets = new PacketVector(4);
    }

    /**
     * Constructor for the case that we are reading data
     * @param streamData - the data to be read.
     * @param deviceData - the device data
     */
    public XmlManagementData(byte[] streamData, DeviceData deviceData)
    {
        _protocol = "XML";
        _mode = "read";
        // The caller's array is used directly as _buffer.
        _buffer = streamData;
        _byteInputStream = new ByteArrayInputStream(_buffer);
        _dataInputStream = new DataInputStream(_byteInputStream);
        syncOutputWithInput();
        _deviceData = deviceData;
        _packets = new PacketVector(4);
    }	
}
