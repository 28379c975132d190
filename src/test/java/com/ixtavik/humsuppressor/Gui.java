/*
 * Test helpers that find Swing components by walking container trees, wait for windows or
 * conditions by polling, and click buttons on the event thread. `first` and `button` build on the
 * depth-first search in `all`, and `window` builds on `waitFor`. `waitFor` polls every 50 ms and
 * fails the test through JUnit once 20 s pass.
 */
package com.ixtavik.humsuppressor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Finds and clicks the program's Swing components in tests.
 */
public final class Gui {

    private Gui() {
    }

    /**
     * The search is depth-first in component order, and a match is added before anything found
     * inside it. Every container is searched into, whether or not it matched.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && filter.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type, filter));
            }
        }
        return found;
    }

    public static <T extends Component> T first(Container root, Class<T> type, Predicate<T> filter) {
        List<T> found = all(root, type, filter);
        if (found.isEmpty()) {
            // `fail` throws, so the `get` below runs only when the list has an element.
            fail("no " + type.getSimpleName() + " found");
        }
        return found.get(0);
    }

    /** The first showing window of the given type that passes the filter, waited for. */
    public static <T extends Window> T window(Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && filter.test(type.cast(w))) {
                    found.add(type.cast(w));
                    // Stops at the first qualifying window. `found` holds exactly one element when
                    // `waitFor` returns, since a timeout throws instead.
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    public static AbstractButton button(Container root, String text) {
        // The label must match exactly and is case-sensitive.
        return first(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks without waiting, as the event thread may open a modal dialog. */
    public static void click(AbstractButton button) {
        // `doClick` is queued on the event thread, so this returns at once and the caller must
        // wait for any effect.
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is tested before the deadline, so a condition that turns true on the last
        // poll still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pause(50);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
