package app.video;

import app.ads2.AdBaseView;

/**
 * An ad slot for a video ad; AdBaseView.asVideoAd returns a slot of this kind.
 */
public class VideoAdView extends AdBaseView {
}
