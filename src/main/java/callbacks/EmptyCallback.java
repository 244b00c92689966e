/*
 * Callback whose attach and detach handlers ignore the event.
 */
package callbacks;

import events.Callback;

public class EmptyCallback implements Callback {


 @Override public void onAttach(Callback.Event event) {}
 @Override public void onDetach(Callback.Event event) {}
}
