package activation;

import java.util.Comparator;

/**
 * Orders version parts by their index, most significant first.
 */
public class FixedPriority implements Comparator<Integer> {

    @Override
    public int compare(Integer a, Integer b) {
        return Integer.compare(a, b);
    }
}
