// Stand-in for a Bukkit world: the entities in it and its view and simulation distances.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;

public class World {

    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    /** The live list; iterating it sees a snapshot, so entities may be removed while it is streamed. */
    public List<Entity> getEntities() {
        return entities;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }
}
