package activation;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Version of the program: the number of each version part, in the order the comparator gives.
 */
public class VersionParser extends TreeMap<Integer, Integer> {

    private static final long serialVersionUID = 1L;

    public VersionParser(Comparator<Integer> priority) {
        super(priority);
    }

    /**
     * @return the parts joined by dots, for example "1.0.1.171105".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(0);
        for (Integer part : values()) {
            if (builder.length() > 0) {
                builder.append(".");
            }
            builder.append(part);
        }
        return builder.toString();
    }
}
