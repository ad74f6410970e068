package offerstate;

/**
 * Guards the one billing check (in-app messages) and the staged offer of a home-offer presenter or
 * account: consumed once it has been used, blocked while the check runs.
 */
public final class PurchaseGate {
    public boolean consumed;
    public boolean blocked;
}
