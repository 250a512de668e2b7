/*
 * Creates a layout group as an undoable event. The constructor captures the settings and reserves
 * a group id from the layout. Fire builds the group and adds it to the layout, and undo removes
 * that same group. Both then refresh the editor through updateGUI, which also selects the new
 * group after fire.
 */
package com.mivivia.events.layout.group;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.sources.Category;

import java.util.ArrayList;

public class AddLayoutGroupEvent extends LayoutGroupEvent {

    private final String name;
    private final int order;

    private final int id;
    private final Layout layout;
    private final int linkedLayoutId;
    private final int linkedGroupId;
    private final boolean autoEpg;
    private final Category.Type type;
    private ArrayList<Category> categories = new ArrayList<>();


    public AddLayoutGroupEvent(String name, Layout layout, int order, ArrayList<LayoutGroup> currentGroupSelction,
                               ArrayList<LayoutChannel> currentChannelSelction, int linkedLayoutId, int linkedGroupId,
                               ArrayList<Category> categories, Category.Type type, boolean autoEpg) {
        this.name = name;
        this.order = order;
        this.layout = layout;
        this.returnToChannels = currentChannelSelction;
        this.returnToGroups = currentGroupSelction;
        this.linkedLayoutId = linkedLayoutId;
        this.linkedGroupId = linkedGroupId;
        this.autoEpg = autoEpg;
        this.type = type;
        // The id is reserved once here rather than in fire, so firing again after an undo
        // recreates the group under the same id.
        this.id = layout.getNextLayoutGroupId();
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
        // A null list leaves the empty list from the field initialiser in place.
        if (categories != null) {
            this.categories = categories;
        }
    }

    public int getId() {
        return id;
    }

    @Override
    public void fire() {
        // A plain group is made only when both link ids are -1. Any other pair, for example
        // linkedLayoutId 3 with linkedGroupId -1, gives a LinkedLayoutGroup.
        if (linkedLayoutId == -1 && linkedGroupId == -1) {
            this.layoutGroup = new LayoutGroup(id, name, layout.getLayoutId(), order, true, categories, type, autoEpg);
        } else {
            this.layoutGroup = new LinkedLayoutGroup(id, name, layout.getLayoutId(), order, true, categories, type, autoEpg,
                    linkedLayoutId, linkedGroupId);
        }
        layout.addNewLayoutGroup(this.layoutGroup);
        this.added = this.layoutGroup;
        this.updateGUI(false);
    }

    @Override
    public void undo() {
        layout.removeGroup(this.layoutGroup);
        this.updateGUI(true);
    }

}
