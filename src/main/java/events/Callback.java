package events;

/**
 * Hooks called when a callback is attached to and detached from an event source.
 */
public interface Callback {

    /**
     * Called on attach with its event. onDetach is the matching call on detach.
     */
    void onAttach(Event event);

    void onDetach(Event event);

    /**
     * The event passed to the hooks.
     */
    interface Event {
    }
}
