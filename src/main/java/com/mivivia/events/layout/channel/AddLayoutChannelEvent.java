/*
 * Adds a channel to a layout as an undoable step. The channel is built either from a source
 * Channel, which is enabled with custom number -1, or copied from an existing LayoutChannel, which
 * keeps its enabled flag and custom number. The id is reserved from the layout once, in the
 * constructor, so every fire, including a redo, recreates the channel under the same id. fire
 * stores the new object in the inherited channel field, which undo removes and updateGui selects.
 */
package com.mivivia.events.layout.channel;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;

public class AddLayoutChannelEvent extends LayoutChannelEvent {

    private int id;
    private final Layout layout;
    private final Channel chan;
    private final int order;
    private final int groupId;
    private final LayoutChannel layoutChannel;
    private final Category.Type type;

    /**
     * Exactly one of chan and layoutChannel is non-null; fire branches on chan to pick the source.
     */
    public AddLayoutChannelEvent(Channel chan, Layout layout, int groupId, int order, Category.Type type) {
        this.layout = layout;
        this.chan = chan;
        this.layoutChannel = null;
        this.groupId = groupId;
        this.order = order;
        this.type = type;
        id = layout.getNextLayoutChannelId();
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public AddLayoutChannelEvent(LayoutChannel chan, Layout layout, int groupId, int order, Category.Type type) {
        this.layout = layout;
        this.chan = null;
        this.layoutChannel = chan;
        this.groupId = groupId;
        this.order = order;
        this.type = type;
        id = layout.getNextLayoutChannelId();
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public int getId() {
        return id;
    }

    @Override
    public void fire() {
        if (chan != null) {
            // The category comes from the source channel, and -1 marks the absence of a custom
            // number.
            channel = new LayoutChannel(id,
                    layout.getLayoutId(),
                    chan.getChannelKey(),
                    chan.getSourceId(),
                    groupId,
                    order,
                    true,
                    -1,
                    type,
                    chan.getCategoryId());
        } else {
            channel = new LayoutChannel(id,
                    layout.getLayoutId(),
                    layoutChannel.getChannelKey(),
                    layoutChannel.getSourceId(),
                    groupId,
                    order,
                    layoutChannel.isEnabled(),
                    layoutChannel.getCustomChannelNumber(),
                    type,
                    layoutChannel.getCategoryId());
        }
        // A new LayoutChannel object is created on each fire, so undo always removes the one from
        // the latest fire.
        layout.addNewChannel(channel);
        updateGui();
    }

    @Override
    public void undo() {
        layout.removeChannel(channel);
        updateGui();
    }
}
