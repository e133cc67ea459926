package gogo.gogomusic.common;

/** The name the screens use for Logger. */
public class LogUtil extends Logger {
}
