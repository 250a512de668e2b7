/*
 * Changes fields of an existing layout group as an undoable event. Each entry in changes maps a
 * field to a pair of strings, with the old value at index 0 and the new one at index 1. Fire
 * applies the new values and undo the old ones, one field at a time through componentChange, and
 * then the editor is refreshed.
 */
package com.mivivia.events.layout.group;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.sources.Category;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutGroupModifyEvent extends LayoutGroupEvent {

    private final HashMap<LayoutGroupComponent, String[]> changes;

    public LayoutGroupModifyEvent(LayoutGroup layoutGroup, HashMap<LayoutGroupComponent, String[]> changes, ArrayList<LayoutChannel> returnTo) {
        this.changes = changes;
        this.layoutGroup = layoutGroup;
        this.returnToChannels = returnTo;
        ArrayList<LayoutGroup> returnGroup = new ArrayList<>();
        returnGroup.add(layoutGroup);
        // The modified group is the only group reselected after fire or undo.
        this.returnToGroups = returnGroup;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        for (LayoutGroupComponent comp : changes.keySet()) {
            componentChange(comp, changes.get(comp)[1]);
        }
        this.updateGUI(false);
    }

    private void componentChange(LayoutGroupComponent comp, String s) {
        // The group is looked up again by id, so the change lands on the instance the layout now
        // holds. If no group is found, the change is dropped and nothing is saved.
        LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
        if (group != null) {
            switch (comp) {
                case NAME:
                    group.setName(s);
                    break;
                case ORDER:
                    // Needs a whole number: for example "5" gives order 5, while other text throws
                    // NumberFormatException.
                    group.setOrder(Integer.parseInt(s));
                    break;
                case ENABLED:
                    // Only "true", in any letter case, gives true; any other text gives false.
                    group.setEnabled(Boolean.parseBoolean(s));
                    break;
                case AUTOEPG:
                    group.setAutoChannelEPG(Boolean.parseBoolean(s));
                    break;
                case CATEGORIES:
                    // The value is the JSON list the writers make, read as Database.getLayoutGroups
                    // reads the same column.
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        group.setNewChannelCategories(mapper.readValue(s, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class)));
                    } catch (JsonProcessingException e) {
                        // On bad JSON the categories stay unchanged, yet the group is still saved
                        // below.
                        e.printStackTrace();
                    }
                    break;
            }
            // The group is saved once for each changed field.
            IPTVBoss.getDatabase().updateLayoutGroup(group);
        }
    }

    @Override
    public void undo() {
        for (LayoutGroupComponent comp : changes.keySet()) {
            componentChange(comp, changes.get(comp)[0]);
        }
        this.updateGUI(true);
    }

}
