// Stand-in for Flans Mod's content type of an item: only its description.
package com.flansmod.common.types;

public class InfoType {
    public final String description;

    public InfoType(String description) {
        this.description = description;
    }
}
