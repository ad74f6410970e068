package offerstate;

import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.store.EntrySets;

import offers.SuppressionLog;

/**
 * The home-offer state of the signed-in account (or the device), shared by the main screens of the
 * process: shown and closed keys, reported suppressions, the staged-offer gate, the spec of the
 * purchase already submitted and the purchase request whose pending banner was closed. All of it
 * starts over when another account is bound.
 */
public final class OfferContext {
    public static final OfferContext INSTANCE = new OfferContext();

    public final PurchaseGate gate = new PurchaseGate();
    public EntrySets keySets = new EntrySets();
    public SuppressionLog suppressionLog = new SuppressionLog();
    public HomeOfferSpec submittedSpec;
    public String acknowledgedRequestId;
    /** Identity.toStorageKey() of the bound account; null for none. */
    public String accountKey;

    public synchronized void bindAccount(Identity identity) {
        String key = identity == null ? null : identity.toStorageKey();
        if (key == null ? accountKey == null : key.equals(accountKey)) {
            return;
        }
        accountKey = key;
        keySets = new EntrySets();
        suppressionLog = new SuppressionLog();
        gate.consumed = false;
        gate.blocked = false;
        submittedSpec = null;
        acknowledgedRequestId = null;
    }
}
