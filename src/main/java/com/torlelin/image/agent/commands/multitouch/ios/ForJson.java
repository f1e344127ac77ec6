package com.torlelin.image.agent.commands.multitouch.ios;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a gesture: {"name": ..., "paths": [[{"action", "x", "y", "time"}...]...]},
 * one array of steps per finger.
 */
public class ForJson {

    private final String name;
    private final List<List<TouchPath.Step>> paths = new ArrayList<>();

    public ForJson(String name, List<TouchPath> touchPaths) {
        this.name = name;
        for (TouchPath path : touchPaths) {
            paths.add(path.getSteps());
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
