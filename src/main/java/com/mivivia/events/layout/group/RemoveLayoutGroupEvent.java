/*
 * Removes a layout group as an undoable event. Undo adds back the same group object, so its id and
 * settings return unchanged. Since added stays null, only the saved selections are restored after
 * either step.
 */
package com.mivivia.events.layout.group;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;

import java.util.ArrayList;

public class RemoveLayoutGroupEvent extends LayoutGroupEvent {

    private final LayoutGroup removed;

    public RemoveLayoutGroupEvent(LayoutGroup group, ArrayList<LayoutGroup> toReturnGroups, ArrayList<LayoutChannel> toReturnChannels) {
        this.returnToGroups = toReturnGroups;
        this.returnToChannels = toReturnChannels;
        this.removed = group;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        removed.getLayout().removeGroup(removed);
        this.updateGUI(false);

    }

    @Override
    public void undo() {
        removed.getLayout().addNewLayoutGroup(removed);
        this.updateGUI(true);
    }

}
