/*
 * rule and ruleName are fixed at construction; after that, only selected changes, through
 * setSelected.
 */
package com.obnovan.mouse.bean;

/**
 * One row of the member rule picker: a rule value, its name and whether it is checked.
 */
public class RoomMemberRule {
    private int rule;
    private String ruleName;
    private boolean selected;

    public RoomMemberRule(int rule, String ruleName, boolean selected) {
        this.rule = rule;
        this.ruleName = ruleName;
        this.selected = selected;
    }

    public int getRule() {
        return rule;
    }

    public String getRuleName() {
        return ruleName;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Does not clear other rows, so for a single choice the caller must unset the rest.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
