package com.daltetra.fm.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class SimulatorVariablesTest {
    @Test
    public void failCountersCountDownAndTrueNeverEnds() {
        SimulatorVariables variables = new SimulatorVariables();
        variables.setVariables(Map.of("vm.create/fail", "2", "vm.start/crash", "true"));

        assertEquals(2, variables.getFailVariableAndDecrement("vm.create"));
        assertEquals(1, variables.getFailVariableAndDecrement("vm.create"));
        assertEquals(0, variables.getFailVariableAndDecrement("vm.create"));
        assertEquals(Integer.MAX_VALUE, variables.getCrashVariableAndDecrement("vm.start"));
        assertEquals(Integer.MAX_VALUE, variables.getCrashVariableAndDecrement("vm.start"));
        assertEquals(0, variables.getCrashVariableAndDecrement("vm.stop"));
    }

    @Test
    public void durationsDefaultAndBadValuesAreRefused() {
        SimulatorVariables variables = new SimulatorVariables();
        assertEquals(1000, variables.getDurationVariable("vm.create"));
        variables.setVariables(Map.of("vm.create/duration", "soon"));
        assertThrows(RuntimeException.class, () -> variables.getDurationVariable("vm.create"));
    }
}
