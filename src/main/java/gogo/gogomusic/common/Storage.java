package gogo.gogomusic.common;

/** The name the history cleaner uses for AppConfig's root folder. */
public class Storage extends AppConfig {
}
