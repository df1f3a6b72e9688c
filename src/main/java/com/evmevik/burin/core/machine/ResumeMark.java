package com.evmevik.burin.core.machine;

/**
 * A place a job may resume from: the start of a toolpath or of a pass.
 * 
 * A null toolpath name becomes empty.
 */

public record ResumeMark(ResumeMark.Kind kind, int line, String toolpath, Integer pass, Double depth) {

    public enum Kind {
        toolpath, pass;

        /**
         * This matches the enum names exactly, with case, and gives null for an unknown value.
         */
        public static Kind fromRawValue(String raw){
            for(Kind k : values())
                if(k.name().equals(raw))
                    return k;
            return null;
        }
    }

    /**
     * Any constructor path, including the factories, stores an empty name in place of null.
     */
    public ResumeMark{ toolpath = toolpath == null ? "" : toolpath; }

    public static ResumeMark toolpath(int line, String name){
        return new ResumeMark(Kind.toolpath, line, name, null, null);
    }

    public static ResumeMark pass(int line, String toolpath, int pass, Double depth){
        return new ResumeMark(Kind.pass, line, toolpath, pass, depth);
    }  
}
