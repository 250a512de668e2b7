/*
 * Applies a set of property changes to a layout channel or to a source channel, and reverts them.
 * Each map value holds the old value at index 0 and the new value at index 1, as strings parsed
 * per component. fire applies index 1 and undo applies index 0. In layout-channel mode,
 * componentChange writes layout-side properties to the layout channel and source-side properties
 * to rawChannel, and two flags decide which of the two stores is saved. In source-channel mode
 * only NAME is applied.
 */
package com.mivivia.events.layout.channel;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.sources.Channel;

import java.util.HashMap;

public class LayoutChannelModifyEvent extends LayoutChannelEvent {

    /**
     * Example: NUMBER mapped to {"-1", "105"} assigns number 105 on fire and clears it again on
     * undo.
     */
    private final HashMap<LayoutChannelComponent, String[]> changes;
    /**
     * Source-side setters such as NAME, TVGID and TVGLOGO write to this object.
     */
    private Channel rawChannel;
    /**
     * Both flags are reset at the start of each fire and undo, then set by componentChange.
     */
    private boolean updateChannel;
    private boolean updateLayoutChannel;

    public LayoutChannelModifyEvent(LayoutChannel channel, HashMap<LayoutChannelComponent, String[]> changes) {
        this.changes = changes;
        this.channel = channel;
        // Resolved once here, so the source-side cases in componentChange have a target.
        rawChannel = IPTVBoss.getSourceManager().getChannel(channel);
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public LayoutChannelModifyEvent(Channel channel, HashMap<LayoutChannelComponent, String[]> changes) {
        this.changes = changes;
        this.rawChannel = channel;
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        updateChannel = false;
        updateLayoutChannel = false;
        if (channel != null) {
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(channel, comp, changes.get(comp)[1]);
            }
            // The layout is saved only if a layout-side component (NUMBER, GROUP, ORDER, ENABLED)
            // changed.
            if (updateLayoutChannel) {
                IPTVBoss.getLayoutManager().getLayout(channel).updateChannel(channel);
            }
            if (updateChannel) {
                // The source channel is looked up again to find which source must save it.
                Channel rawChan = IPTVBoss.getSourceManager().getChannel(channel);
                IPTVBoss.getSourceManager().getSource(rawChan.getSourceId()).updateChannel(rawChan);
            }
            updateGui();
        } else {
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(rawChannel, comp, changes.get(comp)[1]);
            }
            // This branch always saves the source; updateGui then sees a null channel and only
            // redraws the list.
            IPTVBoss.getSourceManager().getSource(rawChannel.getSourceId()).updateChannel(rawChannel);
            updateGui();
        }
    }

    /**
     * Parsing throws NumberFormatException for non-numeric text in the numeric cases.
     */
    private void componentChange(LayoutChannel layoutChan, LayoutChannelComponent comp, String s) {
        switch (comp) {
            case NAME:
                rawChannel.setChannelName(s);
                updateChannel = true;
                break;
            case NUMBER:
                // remove(old, chan) drops the entry only while the old number still maps to this
                // channel. Trace "-1" to "105": remove(-1, chan) finds nothing, then put(105,
                // chan) runs. On undo, 105 is removed and -1 is not stored.
                int oldNumber = layoutChan.getCustomChannelNumber();
                layoutChan.setCustomChannelNumber(Integer.parseInt(s));
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getCustomChannelNumbers().remove(oldNumber, layoutChan);
                if (Integer.parseInt(s) != -1) {
                    IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getCustomChannelNumbers().put(Integer.parseInt(s), layoutChan);
                }
                updateLayoutChannel = true;
                break;
            case TVGID:
                rawChannel.setTvgid(s);
                updateChannel = true;
                break;
            case EPGSOURCE:
                rawChannel.setEpgSourceId(Integer.parseInt(s));
                updateChannel = true;
                break;
            case TVGLOGO:
                rawChannel.setTvglogo(s);
                updateChannel = true;
                break;
            case GROUP:
                // The removal must come before setGroupId, because getHashMapChannels picks the
                // map by the current group id; the channel then goes into the new group's map.
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getHashMapChannels(layoutChan.getType(), layoutChan.getGroupId()).remove(layoutChan.getId());
                layoutChan.setGroupId(Integer.parseInt(s));
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getHashMapChannels(layoutChan.getType(), layoutChan.getGroupId()).put(layoutChan.getId(), layoutChan);
                updateLayoutChannel = true;
                break;
            case ORDER:
                layoutChan.setOrder(Integer.parseInt(s));
                updateLayoutChannel = true;
                break;
            case ENABLED:
                layoutChan.setEnabled(Boolean.parseBoolean(s));
                updateLayoutChannel = true;
                break;
            case IGNORENAMECHANGES:
                rawChannel.setIgnoreNameChanges(Boolean.parseBoolean(s));
                updateChannel = true;
                break;
            case AUTOUPDATELOGOS:
                rawChannel.setUpdateLogoOnSync(Boolean.parseBoolean(s));
                updateChannel = true;
                break;
            case AUTOUPDATELOGOSOURCE:
                rawChannel.setUpdateLogoSource(s);
                updateChannel = true;
                break;
        }
    }

    /**
     * Ignores every component except NAME.
     */
    private void componentChange(Channel chan, LayoutChannelComponent comp, String s) {
        if (comp == LayoutChannelComponent.NAME) {
            chan.setChannelName(s);
        }
    }

    /**
     * Mirrors fire, writing the old values (index 0) back in the same way.
     */
    @Override
    public void undo() {
        updateChannel = false;
        updateLayoutChannel = false;
        if (channel != null) {
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(channel, comp, changes.get(comp)[0]);
            }
            if (updateLayoutChannel) {
                IPTVBoss.getLayoutManager().getLayout(channel).updateChannel(channel);
            }
            if (updateChannel) {
                Channel rawChan = IPTVBoss.getSourceManager().getChannel(channel);
                IPTVBoss.getSourceManager().getSource(rawChan.getSourceId()).updateChannel(rawChan);
            }
            updateGui();
        } else {
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(rawChannel, comp, changes.get(comp)[0]);
            }
            IPTVBoss.getSourceManager().getSource(rawChannel.getSourceId()).updateChannel(rawChannel);
            updateGui();
        }
    }
}
