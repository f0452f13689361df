package com.ixbetra;

/**
 * One choice of a MultiSelectDialog: the id handed back when it is picked and the name shown.
 */
public class MultiSelectModel {

    /**
     * Ids need not be unique; pre-selection checks every item whose id is listed.
     */
    private final int id;
    private final String name;

    public MultiSelectModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
