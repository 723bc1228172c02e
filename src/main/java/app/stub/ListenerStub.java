/*
 * Implements SwitchListener.Callback with no members of its own.
 */
package app.stub;

import app.listener.SwitchListener;

class ListenerStub implements SwitchListener.Callback {
}
