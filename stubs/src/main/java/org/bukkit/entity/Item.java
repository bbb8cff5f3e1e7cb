// Stand-in for a Bukkit item entity.
package org.bukkit.entity;

import org.bukkit.World;

public class Item extends Entity {

    public Item(World world) {
        super(world);
    }
}
