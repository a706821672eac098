// Stand-in for Forge's per-event bus: listeners run in order, and one that returns true cancels the event.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class EventBus<E> {
    private final List<Predicate<E>> listeners = new ArrayList<>();

    public void addListener(Predicate<E> listener) {
        listeners.add(listener);
    }

    /** Returns true when a listener cancelled the event; the later listeners are then skipped. */
    public boolean post(E event) {
        for (Predicate<E> listener : listeners) {
            if (listener.test(event)) {
                return true;
            }
        }
        return false;
    }
}
