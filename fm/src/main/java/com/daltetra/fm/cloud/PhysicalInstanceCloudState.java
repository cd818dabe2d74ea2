/*
 * Holds one physical instance with two flags, whether its cloud machine exists and whether it is
 * up; both start false.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.PhysicalInstance;

public class PhysicalInstanceCloudState {
    public PhysicalInstance physicalInstance;
    public boolean cloudMachineExists;
    public boolean cloudMachineIsUp;

    public PhysicalInstanceCloudState(PhysicalInstance physicalInstance) {
        this.physicalInstance = physicalInstance;
    }
}
