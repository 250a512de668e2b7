/*
 * Keeps the undo and redo histories as two priority queues ordered by IPTVBossEvent.compareTo, so
 * poll returns the event with the highest number. addEvent fires a new event, clears the redo
 * queue and caps the undo history at 50. undo and redo move one event between the queues, giving
 * it a fresh number so it becomes the newest entry in its new queue, and toggle the menu bar
 * buttons to match. The batchInProgress flag is shared with LayoutBatchEvent, whose child events
 * read it to skip their own GUI refresh.
 */
package com.mivivia.events;

import com.mivivia.IPTVBoss;
import com.mivivia.events.layout.LayoutBatchEvent;

import java.util.PriorityQueue;

public class IPTVBossEventHandler {

    private int nextEventNumber;
    private boolean batchInProgress;
    private final PriorityQueue<IPTVBossEvent> events;
    private final PriorityQueue<IPTVBossEvent> redo;

    public IPTVBossEventHandler() {
        nextEventNumber = 0;
        batchInProgress = false;
        events = new PriorityQueue<>();
        redo = new PriorityQueue<>();
    }


    public void addEvent(IPTVBossEvent event) {
        // An empty batch is dropped without firing, so it leaves the redo queue and the buttons
        // untouched.
        if (event instanceof LayoutBatchEvent && ((LayoutBatchEvent) event).getEvents().size() < 1){
            return;
        }
        events.add(event);
        // Any new action makes the redone-away events unreachable, so the redo history is
        // discarded.
        redo.clear();
        if (IPTVBoss.getBossMenuBar() != null) {
            IPTVBoss.getBossMenuBar().setRedo(false);
            IPTVBoss.getBossMenuBar().setUndo(true);
        }
        event.fire();
        // Keep the undo history bounded by dropping the oldest event
        if (events.size() > 50) {
            // Scans for the lowest event number, which is the oldest event; x == 0 seeds the
            // search with the first element seen.
            IPTVBossEvent eventToRemove = null;
            int x = 0;
            for (IPTVBossEvent e : events) {
                if (x == 0 || x > e.eventNumber) {
                    x = e.eventNumber;
                    eventToRemove = e;
                }
            }
            events.remove(eventToRemove);
        }
    }

    /**
     * Pre-increments, so the first number handed out is 1 and numbers only grow.
     */
    public int getNextEventNumber() {
        nextEventNumber++;
        return nextEventNumber;
    }

    public void undo() {
        IPTVBossEvent event = events.poll();
        if (event != null) {
            // Renumbering puts the event at the head of the redo queue, ahead of older undone
            // events.
            event.setNewNumber(getNextEventNumber());
            redo.add(event);
            event.undo();
            IPTVBoss.getBossMenuBar().setRedo(true);
        }
        if (events.size() < 1){
            IPTVBoss.getBossMenuBar().setUndo(false);
        }
    }

    public void redo() {
        IPTVBossEvent event = redo.poll();
        if (event != null) {
            event.setNewNumber(getNextEventNumber());
            events.add(event);
            event.fire();
            IPTVBoss.getBossMenuBar().setUndo(true);
        }
        if (redo.size() < 1){
            IPTVBoss.getBossMenuBar().setRedo(false);
        }
    }

    public void updateButtons() {
        if (events.size() > 0) {
            IPTVBoss.getBossMenuBar().setUndo(true);
        }
        if (redo.size() > 0) {
            IPTVBoss.getBossMenuBar().setRedo(true);
        }
    }

    public void setBatchInProgress(boolean batchInProgress) {
        this.batchInProgress = batchInProgress;
    }

    public boolean isBatchInProgress() {
        return batchInProgress;
    }
}
