/*
 * Describes a laser on/off control backed by one or more numeric parameters. isOn reads the spec's
 * current values, recommended derives a positive clamped default for each parameter, and set
 * writes either those defaults or zeros back into the spec's parameters.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record LaserSwitch(String id,
                          String label,
                          String help,
                          List<ParameterDescriptor> values,
                          List<Double> recommendedValues,
                          List<ParameterDescriptor> alsoShown) {

    public LaserSwitch {
        values = List.copyOf(values);
        recommendedValues = recommendedValues == null ? null : List.copyOf(recommendedValues);
        alsoShown = alsoShown == null ? List.of() : List.copyOf(alsoShown);
        // Help falls back to the first parameter's help only when none is given and at least one
        // parameter exists.
        if (help == null && !values.isEmpty()) help = values.get(0).help();
    }

    public boolean isOn(ParameterValues p) {
        for (var d : values) if (p.doubleValue(d) > 0) return true;
        return false;
    }

    public Map<String, Double> recommended(ToolpathSpec spec) {
        var out = new HashMap<String, Double>();
        for (int i = 0; i < values.size(); i++) {
            var d = values.get(i);
            var r = d.range();
            // Explicit recommendations are matched by position, and a missing entry becomes 0.
            // Without them, percent parameters take the tool's laser power, feed parameters take
            // its feed rate, and the rest take the range's top or 1.
            double x = recommendedValues != null
                    ? (i < recommendedValues.size() ? recommendedValues.get(i) : 0.0)
                    : switch (d.kind().type()) {
                        case percent -> spec.tool.laserPower;
                        case feed -> spec.tool.feedRate;
                        default -> r == null ? 1.0 : r.upperBound();
                    };
            if (r != null) x = Math.min(r.upperBound(), Math.max(r.lowerBound(), x));
            // A non-positive value is replaced so that switching on never writes zero: with a
            // range of 0 to 200 and x = 0, the stored value is max(200/100, 0.01) = 2.
            out.put(d.key(), x > 0.0 ? x : (r == null ? 1.0 : Math.max(r.upperBound() / 100d, 0.01)));
        }
        return out;
    }

    public void set(boolean on, ToolpathSpec spec, Map<String, Double> remembered) {
        var rec = on ? recommended(spec) : Map.<String, Double>of();
        for (var d : values) {
            // A positive remembered value wins over the recommendation, and switching off writes 0
            // for every parameter.
            double last = remembered != null && remembered.get(d.key()) != null ? remembered.get(d.key()) : 0.0;
            spec.parameters.set(d.key(), on ? (last > 0.0 ? last : rec.getOrDefault(d.key(), 0.0)) : 0.0);
        }
    }
}
