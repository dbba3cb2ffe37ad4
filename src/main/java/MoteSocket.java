/**
 * Abstracts the need for TCP and UDP socket connections with the motes
 */
public abstract class MoteSocket extends Thread {
    
    /**
     * Sends the given motepacket to the motes over wifi
     */
    public abstract void send (MotePacket pkt);

    /**
     * Returns whether or not a mote is connected
     */
    public abstract boolean isConnected ();
}
