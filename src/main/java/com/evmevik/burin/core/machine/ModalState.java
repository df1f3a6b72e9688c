/*
 * Tracks the modal G-code state of a program one block at a time: `apply` splits a line into words
 * with `GcodeMotion.words`, updates the modes, and returns a `Move` for blocks that go somewhere.
 * `scan` rebuilds the state at any line by replaying every earlier line into a fresh instance.
 * Beside the modes it keeps recovery data: which axes have a known position, the last plunge feed,
 * the highest rapid Z, and a list of words it does not model. Each `Move` can be turned into a
 * `MotionSegment` for simulation.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.ArcPlane;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.simulation.GcodeMotion;
import com.evmevik.burin.core.simulation.MotionSegment;

import java.util.ArrayList;
import java.util.List;

/** The modal G-code state, folded in block by block. */
public final class ModalState {
    public boolean inches ;         // G20/G21
    public boolean absolute ;       // G90/G91
    public int workCoordinates ;    // G54-G59 as 54…59
    public ArcPlane plane ;         // G17/G18/G19
    public Integer motion ;         // G0/G1/G2/G3 (null after G80)
    public Double feed;             // F, converted to mm
    public Double spindleSpeed;     // S
    public Spindle spindle ;        // M3/M4/M5
    public boolean mist= false, flood= false;

    
    /*Recovery / replay bookkeeping.*/
    public Integer tool;    // last T<n>
    public Vec3 position ;  // endpoint of last emitted move
    public boolean knownX, knownY, knownZ;  // false after G53/G38 moves an axis or G28/G30 homes
    public Double plungeFeed; // feed of the last straight-down G1
    public Double highestRapidZ; // highest Z reached by a rapid with known Z
    public boolean usesZ; // whether any block names Z

    /**
     * Words and codes the state does not model, kept in first-seen order without duplicates by
     * `flag`.
     */
    public final List<String> unmodeled = new ArrayList<>();

    public enum Spindle { off, clockwise, counterClockwise}

    /**
     * Defaults are millimetres, absolute, G54, XY plane and spindle off, at the origin with every
     * axis unknown until an absolute move or G92 names it.
     */
    public ModalState() {
        this.inches = false;
        this.absolute = true;
        this.workCoordinates = 54;
        this.plane = ArcPlane.xy;
        this.spindle = Spindle.off;
        this.position = new Vec3(0,0,0);
        this.knownX = this.knownY = this.knownZ =false;
        this.usesZ = false;
    }

    /**
     * The new `unmodeled` list is filled from this one, so the two lists are independent. Position
     * is shared, but `apply` always replaces it rather than changing it.
     */
    public ModalState copy(){
        ModalState s = new ModalState();
        s.inches = this.inches;
        s.absolute = this.absolute;
        s.workCoordinates = this.workCoordinates;
        s.plane = this.plane;
        s.motion = this.motion;
        s.feed = this.feed;
        s.spindleSpeed = this.spindleSpeed;
        s.spindle = this.spindle;
        s.mist = this.mist;
        s.flood = this.flood;
        s.tool = this.tool;
        s.position = this.position;
        s.knownX = this.knownX; s.knownY = this.knownY; s.knownZ = this.knownZ;
        s.plungeFeed = this.plungeFeed;
        s.highestRapidZ = this.highestRapidZ;
        s.usesZ = this.usesZ;
        s.unmodeled.addAll(this.unmodeled);
        return s;
    }


    /** The modal state in force at the start of 'lines.get(index)'
     * by folding in every command above. */
    public static ModalState scan(List<String> lines, int index){
        ModalState s = new ModalState();
        // The index is clamped to 0…size, so a negative index replays nothing and one past the end
        // replays every line. The line at index itself is never applied.
        int n = Math.min(Math.max(0, index), lines.size());
        for (int i=0;i<n;i++)
            s.apply(lines.get(i));
        return s;
    }

    private void flag(String word) {
        if(!unmodeled.contains(word)){
            unmodeled.add(word);
        }
    }

    /** One move produced by a block. */
    
    static final class Move{
        /**
         * 0 rapid, 1 line, 2 clockwise arc, 3 counter-clockwise arc.
         */
        final int motion; 
        final Vec3 start, end, center;
        final ArcPlane plane;
        /**
         * True only when all three axes were known before the move.
         */
        final boolean startKnown;

        Move(int motion, Vec3 start, Vec3 end, Vec3 center, ArcPlane plane, boolean startKnown){
            this.motion = motion;
            this.start = start;
            this.end = end;
            this.center = center;
            this.plane = plane;
            this.startKnown = startKnown; 
        } 

        boolean isCut(){
            return motion != 0;
        }

        MotionSegment segment(){
            // Any non-zero motion counts as a cut, and only G2 sets the clockwise flag.
            return new MotionSegment(
                motion == 0 ? MotionSegment.Kind.rapid : MotionSegment.Kind.cut,
                start,
                end,
                center,
                plane,
                motion == 2, //cw?
                1.0,
                0.0,
                0.0,
                0
            );
        }
        
    }

    /**
     * Fold one parsed block into the state.
     * Returns the move the block makes, or null if it makes none.
     */

    Move apply(String line){
        // controller command
        if(!line.isEmpty() && line.charAt(0) == '$')
            return null;
        // parameters / expressions
        if(line.contains("#"))
            flag("#");
        // A line that yields no words, such as an empty line, changes nothing.
        List<GcodeMotion.Word> words = GcodeMotion.words(line);
        if(words.isEmpty())
            return null;

        // Null means the letter is absent from the block; if a letter repeats, its last value
        // wins.
        Double x=null, y=null, z=null, i=null, j=null, k=null, r=null, f=null, s=null;
        List<Integer> gCodes = new ArrayList<>(2);
        List<Integer> mCodes = new ArrayList<>(1); 

        for (GcodeMotion.Word w : words){
            double value = w.value();
            switch (w.letter()){
                // G numbers are kept times ten so decimal codes stay exact: G38.2 becomes 382, G4
                // becomes 40 and G20 becomes 200.
                case 'G': gCodes.add((int)CFormat.rounded(value*10));break;
                case 'M': mCodes.add((int)CFormat.rounded(value));break;
                case 'O': flag("O"); break; //subroutine 
                case 'X': x = value; break;
                case 'Y': y = value; break;
                case 'Z': z = value; break;
                case 'F': f = value; break;
                case 'S': s = value; break;
                // The tool number is taken at once, even if the block is later dropped as a dwell
                // or has no axis words.
                case 'T': tool = (int)CFormat.rounded(value); break;
                case 'I': i = value; break;
                case 'J': j = value; break;
                case 'K': k = value; break;
                case 'R': r = value; break;
            }
        }

        boolean axisCommand = false, machineCoordinates = false, probe = false, dwell = false, setsOrigin = false;

        for (int g : gCodes){
            switch (g){
                case 200: inches = true; break;
                case 210: inches = false; break;
                case 170: plane = ArcPlane.xy; break;
                case 180: plane = ArcPlane.zx; break;
                case 190: plane = ArcPlane.yz; break;
                // Dividing by ten restores the mode number: G2 is stored as 20 and gives motion 2.
                case 0, 10, 20, 30 : motion = g/10; break;
                case 800: motion= null; break;
                case 900: absolute = true; break;
                case 910: absolute = false; break;
                case 540, 550, 560, 570,580, 590: workCoordinates = g/10; break;
                case 530: flag("G53"); machineCoordinates = true; break;
                // G28.1 and G30.1 only store a position, so they are flagged but leave the known
                // flags alone. Plain G28 and G30 home, so every axis becomes unknown.
                case 280,281,300,301: flag(g<300?"G28":"G30"); axisCommand = true; 
                    if (g == 280 || g == 300){
                        knownX = knownY = knownZ = false;
                    } 
                    break;
                case 40: dwell = true; break; // G4
                // G92 is treated as declaring the current position: its axis values are written
                // into `position` further down, without any move.
                case 920,921,922,923: flag("G92"); axisCommand =true; setsOrigin = true; break;
                case 382,383,384,385: flag("G38"); probe = true; break;
                case 100: flag("G10"); axisCommand = true; break;
                case 930: flag("G93"); break;
                // Extended systems such as G59.1 are stored as 591, so the name is rebuilt from g
                // / 10.0.
                case 591, 592, 593: flag("G" + CFormat.g(g / 10.0)); break; // extended work coordinate systems
            }
        }

        // Scale is taken after the G words, so `G20 X1` is already read as 25.4 mm.
        double scale = inches ? 25.4 : 1;
        if(f != null) feed = f*scale;
        if (s != null) spindleSpeed = s;

        for (int m : mCodes){
            switch(m){
                case 3: spindle = Spindle.clockwise; break;
                case 4: spindle = Spindle.counterClockwise; break;
                case 5: spindle = Spindle.off; break;
                case 7: mist = true; break;
                case 8: flood = true; break;
                case 9: mist = flood = false; break;
                case 98,99: flag("M"+m); break; //subroutine
                // Program end restores the default modes and leaves G1 in force. Tool, feed and
                // position are kept.
                case 30,2: //program end
                    spindle = Spindle.off;
                    mist = flood = false;
                    absolute = true;
                    workCoordinates = 54;
                    plane = ArcPlane.xy;
                    motion = 1;
                    break;
            }
        }

        // Set before the no-axis and dwell checks, so any block naming Z counts.
        if (z != null) usesZ = true;
        // A block without X, Y or Z makes no move, even with a motion mode in force or with I/J/K
        // words.
        if (x == null && y == null && z== null)
            return null;

        if (dwell)
            return null;

        if (axisCommand){
            if(setsOrigin){
                if (x != null) { position = position.withX(x * scale); knownX = true; }
                if (y != null) { position = position.withY(y * scale); knownY = true; }
                if (z != null) { position = position.withZ(z * scale); knownZ = true; }
            }
            return null;
        }

        // G53 / G38 (machine-space or probing)
        if( machineCoordinates || probe){
            // The tool moves in machine space or to an unknown probe point, so the named axes lose
            // their known position while `position` stays as it was.
            if (x != null) knownX = false;
            if (y != null) knownY = false;
            if (z != null) knownZ = false;
            return null;
        }

        Integer mo = motion; 
        if (mo == null){
            // no motion mode in force (after G80)
            return null;
        }

        int m= mo;

        Vec3 start = position;
        boolean startKnown = knownX && knownY && knownZ;


        // where the block asks to go
        boolean isAbsolute = absolute;
        // Axes absent from the block keep the current coordinate.
        Vec3 target= new Vec3(
                axis(x, position.x(), isAbsolute, scale),
                axis(y, position.y(), isAbsolute, scale),
                axis(z, position.z(), isAbsolute, scale));

        // Only absolute coordinates make an axis known
        if (isAbsolute){
            if (x != null) knownX = true;
            if (y != null) knownY = true;
            if (z != null) knownZ = true;
        }

        Vec3 center = null;
        if(m == 2 || m == 3){
            // I/J/K are offsets from the start, and a missing one counts as zero: start X 10 with
            // I 5 in mm gives centre X 15.
            Vec3 c= new Vec3(
                    start.x()+ ((i != null)? i : 0)*scale,
                    start.y()+ ((j != null)? j : 0)*scale,
                    start.z()+ ((k != null)? k : 0)*scale
            );
            // The R form is used only when no I, J or K appears. The flag passed tells
            // `radiusCenter` the arc is clockwise.
            if (i == null && j == null && k == null && r != null)
                c = GcodeMotion.radiusCenter(start, target, r*scale, plane, m == 2);

            center = c;
        }

        // The Z known flag is read after this block's update, so an absolute rapid to Z counts.
        // Rapids to Z5, Z10 and then Z3 leave 10.
        if (m== 0 && z != null && knownZ)
            highestRapidZ = Math.max(highestRapidZ != null? highestRapidZ : target.z(), target.z());

        // A plunge is a G1 whose X and Y stay within 1e-9 while Z drops by more than 1e-9. The
        // current feed is recorded as the plunge feed.
        if(m == 1 && Math.abs(target.x() - start.x()) < 1e-9
                    && Math.abs(target.y() - start.y()) < 1e-9
                    && target.z() < start.z() - 1e-9)
            plungeFeed = feed;

        // Position advances even when axes are unknown, so later relative moves build on it.
        position = target;
        return new Move(m, start, target, center, this.plane, startKnown);     
    }  

    private static double axis(Double v, double current, boolean absolute, double scale){
        if(v == null)
            return current;
        // A relative move from 10 mm of 1 inch gives 10 + 25.4 = 35.4 mm.
        return absolute ? v*scale : current + v*scale;
    }
}
