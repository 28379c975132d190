package activation;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Reads an identifier of this machine that stays the same from run to run.
 */
public final class HardwareIdReader {

    private HardwareIdReader() {
    }

    /**
     * @return the hardware address, as hex, of the non-loopback network interface with the lowest
     * index that has one; empty when there is none.
     */
    public static MachineId detectHardwareId() {
        String identifier = "";
        int lowest = Integer.MAX_VALUE;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = ni.getHardwareAddress();
                if (!ni.isLoopback() && address != null && address.length > 0 && ni.getIndex() < lowest) {
                    lowest = ni.getIndex();
                    StringBuilder builder = new StringBuilder(0);
                    for (byte b : address) {
                        builder.append(String.format("%02x", b));
                    }
                    identifier = builder.toString();
                }
            }
        } catch (SocketException ex) {
            identifier = "";
        }
        return new MachineId(identifier, MachineId.IdSource.MAC);
    }
}
