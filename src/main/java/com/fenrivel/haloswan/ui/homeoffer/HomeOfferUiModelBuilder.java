package com.fenrivel.haloswan.ui.homeoffer;

/**
 * The fields of a HomeOfferUiModel before normalization, filled by HomeOfferUiModel.fromModel;
 * unset strings stay null and displayLimit 0 (the model makes them "" and 1).
 */
public final class HomeOfferUiModelBuilder {
    public final HomeOfferUiModel.Kind kind;
    public String userType;
    public String displayType;
    public String episodeId;
    public String promotionText;
    public String subscriptionKind;
    public String headline;
    public String message;
    public String detail;
    public String primaryLabel;
    public String secondaryLabel;
    public String footnote;
    public String caption;
    public String disclaimer;
    public String recoveryTitle;
    public String recoveryMessage;
    public String recoveryActionLabel;
    public long periodEndEpochMs;
    public int displayLimit;

    public HomeOfferUiModelBuilder(HomeOfferUiModel.Kind kind) {
        this.kind = kind;
    }
}
