package printer;

import java.io.Serializable;

/**
 * A printer that answered the network search.
 */
public record PrinterInfo(String ip, String name, String model, String mac, String status) implements Serializable {
}
