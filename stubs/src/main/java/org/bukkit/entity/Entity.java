// Stand-in for a Bukkit entity: it enters its world when made and leaves it on remove().
package org.bukkit.entity;

import org.bukkit.World;

public class Entity {

    private final World world;

    public Entity(World world) {
        this.world = world;
        world.getEntities().add(this);
    }

    public void remove() {
        world.getEntities().remove(this);
    }
}
