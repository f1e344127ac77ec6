package com.torlelin.imagestudio.position;

/**
 * Where a second element lies relative to a first one.
 */
public enum Direction {
    Up, Down, Left, Right, Inside;

    public static Direction valueOfIgnoringCaseOrThrow(String name) {
        for (Direction direction : values()) {
            if (direction.name().equalsIgnoreCase(name)) {
                return direction;
            }
        }
        throw new IllegalArgumentException("Unknown direction: " + name);
    }
}
