// Plain stand-in for the classroom server state: no classroom server is reachable.
package lib.app.ring.school.state;

public class ServerState {
	public static boolean available;
}
