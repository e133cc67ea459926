// Plain stand-in for the classroom link state: never connected in this program.
package smartclass.client.core.link.state;

public class ClassroomState {
	public static boolean connected;
}
