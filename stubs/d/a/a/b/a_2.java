// Stand-in for the obfuscated class d.a.a.b.a_2 that the program's outside code held: only the two
// fields that player.ScoreIndexFile reads. While a is 0 and b null the score index keeps its own
// path (flag/<account><stem>.ssi); nothing here sets them.
package d.a.a.b;

public class a_2 {
	public static int a;
	public static String b;
}
