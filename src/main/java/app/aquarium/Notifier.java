/*
 * Declares a sink that sends text messages and can be stopped.
 */
package app.aquarium;

public interface Notifier {
    public void send( String msg );

    public void stop();
}
