/*
 * Pairs a work name with a mutable selected flag, both set at construction.
 */
package com.obnovan.mouse.bean;

public class WorkInfo {
    private String workName;
    private boolean isSelected;

    public WorkInfo(String workName, boolean isSelected) {
        this.workName = workName;
        this.isSelected = isSelected;
    }

    public String getWorkName() {
        return workName;
    }

    public void setWorkName(String workName) {
        this.workName = workName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * The parameter name differs from the field, so isSelected is assigned without this.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
