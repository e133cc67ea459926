package app.device.link;

/** A screen that asks RingSync.requestRingInfo for the device's ring information. */
public interface ScoreCallback {
}
