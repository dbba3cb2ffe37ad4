/*
 * TOSPacket interface:
 * represents a packet that can be converted to bytes
 */
public interface TOSPacket {

    //byte array representation
    public byte[] toByteArray();
}
