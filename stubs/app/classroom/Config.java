// Plain stand-in for the classroom client's session, which this program never joins: no student
// number is assigned (0), so the menu shows the account's user.
package app.classroom;

public class Config {
	public static int studentNumber;
}
