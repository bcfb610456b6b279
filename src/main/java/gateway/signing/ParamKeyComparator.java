package gateway.signing;

import java.util.Comparator;
import java.util.Map;

/**
 * Raw Comparator that casts both arguments to Map.Entry<String, String>; any other type throws
 * ClassCastException. Key order is case-sensitive String order.
 */
public class ParamKeyComparator implements Comparator {
    public ParamKeyComparator(RequestSigner signer) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        Map.Entry<String, String> m1 = (Map.Entry<String, String>) o1;
        Map.Entry<String, String> m2 = (Map.Entry<String, String>) o2;
        return m1.getKey().compareTo(m2.getKey());
    }
}
