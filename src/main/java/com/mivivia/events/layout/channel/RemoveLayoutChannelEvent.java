/*
 * Removes a layout channel as an undoable step. When clipboard is true, neither fire nor undo
 * refreshes the editor. undo puts the stored channel back only if its source channel can still be
 * found, so a channel whose source has gone stays removed.
 */
package com.mivivia.events.layout.channel;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.LayoutChannel;

public class RemoveLayoutChannelEvent extends LayoutChannelEvent {

    boolean clipboard;

    public RemoveLayoutChannelEvent(LayoutChannel channel, boolean clipboard) {
        this.channel = channel;
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
        this.clipboard = clipboard;
    }

    @Override
    public void fire() {
        IPTVBoss.getLayoutManager().getLayout(channel).removeChannel(channel);
        if (!clipboard) {
            updateGui();
        }
    }

    @Override
    public void undo() {
        if (IPTVBoss.getSourceManager().getChannel(channel) != null) {
            // chan is used only to find the layout; the stored channel object itself is what gets
            // added back.
            LayoutChannel chan = new LayoutChannel(channel.getId(),
                    channel.getLayoutId(),
                    channel.getChannelKey(),
                    channel.getSourceId(),
                    channel.getGroupId(),
                    channel.getOrder(),
                    channel.isEnabled(),
                    channel.getCustomChannelNumber(),
                    channel.getType(),
                    channel.getCategoryId());
            IPTVBoss.getLayoutManager().getLayout(chan).addNewChannel(channel);
        }
        if (!clipboard) {
            updateGui();
        }
    }
}
