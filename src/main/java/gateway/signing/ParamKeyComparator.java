package gateway.signing;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders query parameters by key, in case-sensitive String order.
 */
public class ParamKeyComparator implements Comparator<Map.Entry<String, String>> {
    public ParamKeyComparator(RequestSigner signer) {
    }

    @Override
    public int compare(Map.Entry<String, String> m1, Map.Entry<String, String> m2) {
        return m1.getKey().compareTo(m2.getKey());
    }
}
