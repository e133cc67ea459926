// Plain stand-in for the follow-mode helper that PlayManager hands to the score view in device
// mode (never on in this program).
package engine.core.play.midi;

public class FollowHelper {
}
