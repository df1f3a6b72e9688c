package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;

/** Tells whether status reports are in mm or inches by comparing relative moves with reported motion. */
public final class ReportUnitsDetector {

    /** A finding worth telling */
    public record Finding (Units units,
                           Vec3 commanded,
                           Vec3 reported){}

    /** The smallest move taken seriously, in mm */
    public static final double MINIMUM_MOVE = 1.0;

    /** The ratio two readings may disagree by */
    public static final double TOLERANCE = 0.1;

    // What was said

    private boolean inches = false;
    private boolean absolute = true;

    // What was done

    private Vec3 anchor;
    private double mx, my, mz;
    private boolean spoiled = false;
    private boolean sawMotion = false;

    /**
     * Records a line the controller accepted; fromJob marks lines of a running job.
     */
    public void accepted(String line, boolean fromJob){
        String text = line == null ? "" : line.trim();
        // Jog lines are checked without regard to case; the "$J=" prefix is removed so their words
        // are parsed like G-code.
        var isJog = text.toUpperCase().startsWith("$J=");
        if (isJog)
            text = text.substring(3);
        else if(text.startsWith("$")){
            // Homing moves the machine by an amount that is not tracked, so the pending distance
            // can no longer be compared.
            if(text.toUpperCase().startsWith("$H"))
                spoiled = true;
            return;
        }

        boolean lineInches = inches;
        boolean lineAbsolute = absolute;
        Double dx = null, dy = null, dz = null;
        boolean other = false;

        for(Grbl.Word w : Grbl.words(text)){
            switch(w.letter()){
                case 'G'-> {
                    double v = w.value();
                    if(v == 20) lineInches = true;
                    else if( v == 21) lineInches = false;
                    else if( v == 90) lineAbsolute = true;
                    else if( v == 91) lineAbsolute = false;
                    else if(v != 0 && v!= 1) other = true;
                }
                case 'X' -> dx = w.value();
                case 'Y' -> dy = w.value();
                case 'Z' -> dz = w.value();
                case 'I', 'J', 'K', 'P', 'R', 'A', 'B', 'C', 'L' -> other = true;
            }
        }

        // Modal words on a jog line don't persist
        if(!isJog){
            inches = lineInches;
            absolute = lineAbsolute;
        }

        boolean moves = (dx != null)|| (dy != null)|| (dz != null);
        if(!moves && !other)
            return;

        // Only relative G0/G1 moves sent by hand can be measured; job lines, arcs, other G codes
        // or absolute moves spoil the measurement.
        if(fromJob || other || lineAbsolute) {
            spoiled = true;
            return;
        }

        // Accumulate the relative move in mm
        double k = lineInches ? 25.4: 1;
        mx += (dx != null ? dx : 0)*k;
        my += (dy != null ? dy : 0)*k;
        mz += (dz != null ? dz : 0)*k;
    }

    /** Marks the pending distance as unknown. */
    public void spoil(){
        spoiled = true;
    }

    /**
     * Look at the status report
     * return null or the finding
     */
    public Finding status(String state, Vec3 raw, boolean settled){

        if(!"Idle".equals(state)){
            if("Run".equals(state)|| "Jog".equals(state))
                sawMotion = true;
            return null;
        }

        if(raw == null)
            return null;

        // The sum is checked so that moves cancelling on one axis, like +5 then -5, still count as
        // pending.
        boolean pending = (Math.abs(mx)+Math.abs(my)+Math.abs(mz)) > 0;
        // Waiting for Run or Jog stops an Idle report sent before the move starts from being taken
        // as its end.
        if(pending && !sawMotion && !spoiled)
            return null;

        if(!settled)
            return null;

        Vec3 a = anchor;
        Vec3 moved = new Vec3(mx, my, mz);
        boolean wasSpoiled = spoiled;

        // Every settled Idle report becomes the new anchor, even when no finding is returned.
        anchor = raw;
        mx = my = mz = 0;
        spoiled = false;
        sawMotion = false;

        if(a == null || !pending || wasSpoiled)
            return null;

        Vec3 reported = new Vec3(raw.x()-a.x(), raw.y()-a.y(),raw.z()-a.z());

        // A move under MINIMUM_MOVE on every axis is too small to tell the two units apart.
        if(Math.max(Math.abs(moved.x()), Math.max(Math.abs(moved.y()), Math.abs(moved.z()))) < MINIMUM_MOVE)
            return null;

        return new Finding(decide(moved, reported), moved, reported);
    }

    /** The units that explain the reported motion, or null if both or neither do. */
    public static Units decide(Vec3 commanded, Vec3 reported){
        boolean mm = fits(commanded, reported, 1);
        boolean inch = fits(commanded, reported, 25.4);

        // Both fitting means the motion cannot separate the two units; neither fitting means it
        // matches neither.
        if(mm == inch)
            return null;
        return mm ? Units.millimeters : Units.inches;
    }

    private static boolean fits(Vec3 c, Vec3 r, double k){
        // The report is scaled to mm by k: a 10 mm command reported as 0.3937 fits with k = 25.4.
        double[][] pairs = {{c.x(), r.x()*k}, {c.y(), r.y()*k},{c.z(), r.z()*k}};
        boolean any = false;
        for(double[] p : pairs){
            double want = p[0], got = p[1];
            // Large axes must agree within 10 percent; small ones only within 0.5 mm, so small
            // noise on an axis that did not move is allowed.
            if(Math.abs(want) >= MINIMUM_MOVE){
                any = true;
                if(Math.abs(got - want) > TOLERANCE*Math.abs(want))
                    return false;
            } else {
                if(Math.abs(got-want) > 0.5)
                    return false;
            }
        }
        return any;
    }
}
