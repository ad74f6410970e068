package util;

/** Checks the store ids a home offer names. */
public final class OfferIds {
    private OfferIds() {
    }

    /**
     * A Play base plan or offer id: 1 to 63 characters, lower-case letters, digits and hyphens,
     * starting with a letter or digit. For example "p1m" and "intro-50" pass, "P1M" and "-x" do not.
     */
    public static boolean isValid(String id) {
        return id != null && id.matches("[a-z0-9][a-z0-9-]{0,62}");
    }
}
