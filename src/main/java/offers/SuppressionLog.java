package offers;

import java.util.HashSet;

/** The home-offer suppressions already reported for the account ("modelKey:reason"). */
public final class SuppressionLog {
    public final Object entries = new HashSet<String>();
}
