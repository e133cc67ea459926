package gogo.gogomusic.pitch;

/**
 * The engine's one-time setup at start-up: the platform name that the engine and SmartFFT read.
 */
public class Initializer {
	public static void init() {
		AppConfig.initOsName();
	}
}
