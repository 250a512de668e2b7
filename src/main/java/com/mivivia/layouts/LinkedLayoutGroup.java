/*
 * A layout group that also records the layout id and group id of another group. LayoutManager
 * matches this pair against groups to find those linked to them, and adds no channels to linked
 * groups.
 */
package com.mivivia.layouts;

import com.mivivia.sources.Category;

import java.util.ArrayList;

public class LinkedLayoutGroup extends LayoutGroup {

    /**
     * Both ids must match a group's own layout and group ids for it to count as the target.
     */
    private int linkedLayoutId;
    private int linkedGroupId;

    public LinkedLayoutGroup(int groupId, String name, int layoutId, int order, boolean enabled, ArrayList<Category> categories,
                             Category.Type type, boolean autoEpg, int linkLayoutId, int linkGroupId) {
        super(groupId, name, layoutId, order, enabled, categories, type, autoEpg);
        this.linkedLayoutId = linkLayoutId;
        this.linkedGroupId = linkGroupId;
    }

    public int getLinkedLayoutId() {
        return linkedLayoutId;
    }

    public void setLinkedLayoutId(int linkedLayoutId) {
        this.linkedLayoutId = linkedLayoutId;
    }

    public int getLinkedGroupId() {
        return linkedGroupId;
    }

    public void setLinkedGroupId(int linkedGroupId) {
        this.linkedGroupId = linkedGroupId;
    }

}
