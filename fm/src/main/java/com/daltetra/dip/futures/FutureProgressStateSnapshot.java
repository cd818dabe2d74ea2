/*
 * A list used as a stack of progress states, with the innermost state last.
 */
package com.daltetra.dip.futures;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of progress states, outermost first. Also the form in which progress is sent to clients
 * and received from agents.
 */
public class FutureProgressStateSnapshot {
    public List<FutureProgressState> states = new ArrayList<>();

    public void push(FutureProgressState state) {
        states.add(state);
    }

    public FutureProgressState pop() {
        // Removes the innermost state. On an empty stack the index is -1 and ArrayList throws
        // IndexOutOfBoundsException.
        return states.remove(states.size() - 1);
    }

    public FutureProgressState safePeek() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    public void clear() {
        states.clear();
    }

    /**
     * A copy of the stack, so later pushes and pops do not change it.
     */
    public FutureProgressStateSnapshot getSnapshot() {
        FutureProgressStateSnapshot ret = new FutureProgressStateSnapshot();
        // Only the list is copied. The states are the same objects, so a later set on one of them
        // also shows in the copy.
        ret.states.addAll(states);
        return ret;
    }
}
