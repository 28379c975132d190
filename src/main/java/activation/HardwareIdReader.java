package activation;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HexFormat;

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
                    identifier = HexFormat.of().formatHex(address);
                }
            }
        } catch (SocketException ex) {
            identifier = "";
        }
        return new MachineId(identifier, MachineId.IdSource.MAC);
    }
}
