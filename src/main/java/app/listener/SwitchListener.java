package app.listener;

/** A switch listener; its Callback declares nothing that ListenerStub would have to supply. */
public interface SwitchListener {
    interface Callback {
    }
}
