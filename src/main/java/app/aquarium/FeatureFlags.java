/*
 * Two global, mutable switches, both true at startup.
 */
package app.aquarium;

public class FeatureFlags {
    public static boolean enabledA = true;
    public static boolean enabledB = true;
}
