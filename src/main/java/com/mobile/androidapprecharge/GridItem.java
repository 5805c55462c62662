package com.mobile.androidapprecharge;

// A row of the bank list: the title shown and the bank's Id.
public class GridItem {
    private String title;
    private String opcode;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOpcode() {
        return opcode;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }
}
