// Stand-in for the Bigo Ads SDK (com.bigossp:bigo-ads): user consent per privacy law, kept for the SDK and tests to read.
package sg.bigo.ads;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

public class BigoAdSdk {
    private static final Map<ConsentOptions, Boolean> consents = new EnumMap<>(ConsentOptions.class);

    public static synchronized void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        consents.put(option, consent);
    }

    public static synchronized Boolean getUserConsent(ConsentOptions option) {
        return consents.get(option);
    }
}
