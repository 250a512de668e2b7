package com.mivivia.events;

/**
 * Each subclass must allow fire and undo to run repeatedly, because redo fires an event again.
 */
public abstract class IPTVBossEvent implements Comparable<IPTVBossEvent> {

    protected int eventNumber;

    public abstract void fire();

    public abstract void undo();

    // Higher event numbers sort first, so the newest event is polled first
    @Override
    public int compareTo(IPTVBossEvent o) {
        return o.eventNumber - eventNumber;
    }

    /**
     * Called when an event moves between the undo and redo queues, so it sorts as the newest
     * there.
     */
    public void setNewNumber(int nextEventNumber) {
        eventNumber = nextEventNumber;
    }
}
