package app.snapshot;

/**
 * The signed-in account (auth generation) an entitlement refresh of the subscription page was asked
 * for.
 */
public final class AccountSnapshot {
    public final long accountId;

    public AccountSnapshot(long accountId) {
        this.accountId = accountId;
    }
}
