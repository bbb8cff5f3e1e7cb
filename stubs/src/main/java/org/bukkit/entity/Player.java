// Stand-in for a Bukkit player: online from the moment it is made, holding the permissions it is
// given and every message it is sent.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final Set<String> permissions;
    private final List<String> messages = new ArrayList<>();

    public Player(String... permissions) {
        this.permissions = Set.of(permissions);
        Bukkit.getServer().getOnlinePlayers().add(this);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.contains(name);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
