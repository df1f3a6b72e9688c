/*
 * Presents at most one pending machine window or dialog per call, in the order laser, CNC,
 * material test, export. Laser and CNC requests count as new when the model's counter differs from
 * the last value stored here, and material-test and export requests are boolean flags cleared once
 * handled.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.panels.ExportDialog;
import com.evmevik.burin.desktop.panels.MaterialTestDialog;

import javafx.stage.Window;

/** Presents the machine sheets the model has requested and remembers which
 *  requests were already shown. */
public final class MachineSheets {
    /**
     * Last laser request count presented.
     */
    private int laserRequests;
    private int cncRequests;

    public boolean wanted(AppModel m) {
        return m.showExport || m.showMaterialTest
            || m.laserWindowRequest != laserRequests
            || m.cncWindowRequest != cncRequests;
    }

    /**
     * Each call handles one pending item, and any others stay pending, so wanted still reports
     * them.
     */
    public void present(Window owner, AppModel m) {
        if (m.laserWindowRequest != laserRequests) {
            laserRequests = m.laserWindowRequest;
            LaserControlWindow.show(owner, m);
        } else if (m.cncWindowRequest != cncRequests) {
            cncRequests = m.cncWindowRequest;
            CNCControlWindow.show(owner, m);
        } else if (m.showMaterialTest) {
            m.showMaterialTest = false;
            MaterialTestDialog.show(owner, m);
        } else if (m.showExport) {
            ExportDialog.show(owner, m);
            m.showExport = false;
        }
    }
}
