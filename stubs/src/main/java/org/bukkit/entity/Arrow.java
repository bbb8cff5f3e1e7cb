// Stand-in for a Bukkit arrow entity.
package org.bukkit.entity;

import org.bukkit.World;

public class Arrow extends Entity {

    public Arrow(World world) {
        super(world);
    }
}
