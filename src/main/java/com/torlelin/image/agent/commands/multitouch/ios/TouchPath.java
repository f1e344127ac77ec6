package com.torlelin.image.agent.commands.multitouch.ios;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of one finger. Each step happens at the path's clock, in seconds from the start of the
 * gesture; only waits move the clock.
 */
public class TouchPath {

    static final String DOWN = "touchDown";
    static final String MOVE = "touchMove";
    static final String UP = "touchUp";

    /**
     * One step as it goes into the JSON.
     */
    static class Step {
        final String action;
        final Integer x;
        final Integer y;
        final double time;

        Step(String action, Integer x, Integer y, double time) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.time = time;
        }
    }

    private final List<Step> steps = new ArrayList<>();
    private double clockInSec;

    public static TouchPath create() {
        return new TouchPath();
    }

    public void addTouchDown(int x, int y) {
        steps.add(new Step(DOWN, x, y, clockInSec));
    }

    public void addTouchMove(int x, int y) {
        steps.add(new Step(MOVE, x, y, clockInSec));
    }

    public void addTouchUp() {
        steps.add(new Step(UP, null, null, clockInSec));
    }

    public void addWait(int ms) {
        clockInSec += ms / 1000.0;
    }

    public double getLastStepTimeInSec() {
        return steps.isEmpty() ? 0 : steps.get(steps.size() - 1).time;
    }

    public boolean isPathTerminated() {
        return !steps.isEmpty() && UP.equals(steps.get(steps.size() - 1).action);
    }

    public int getPathSize() {
        return steps.size();
    }

    List<Step> getSteps() {
        return steps;
    }
}
