/*
 * Holds the registry of checkers keyed by check type and configuration version, built once when
 * the bean is created from three fixed checker instances. getChecker returns null for an
 * unregistered pair.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.fm.model.db.CheckType;
import com.daltetra.fm.server.alerts.checkers.Checker;
import com.daltetra.fm.server.alerts.checkers.LogicalInstanceDataDiskConsumptionV1Checker;
import com.daltetra.fm.server.alerts.checkers.LogicalInstanceInvalidStatusV1Checker;
import com.daltetra.fm.server.alerts.checkers.LogicalInstanceOSDiskConsumptionV1Checker;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * This bean is responsible for managing the set of available checks
 */
@Service()
public class CheckDefinitionService {
    /**
     * Being a record gives value equality, so a key built at lookup time matches the one stored in
     * the map.
     */
    record CheckKey(CheckType checkType, int integer) {}


    Map<CheckKey, Checker> checkerMap = CheckDefinitionService.buildMapKeyedByCheckKey(Set.of(
            new LogicalInstanceOSDiskConsumptionV1Checker(),
            new LogicalInstanceDataDiskConsumptionV1Checker(),
            new LogicalInstanceInvalidStatusV1Checker()));

    public Checker getChecker(CheckType checkType, int configurationVersion) {
            return checkerMap.get(new CheckKey(checkType, configurationVersion));
    }


    private static Map<CheckKey, Checker> buildMapKeyedByCheckKey(Set<Checker> checksSet) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two checkers sharing
        // a type and version would fail bean construction.
        return checksSet.stream().collect(Collectors.toMap(check -> new CheckKey(check.getCheckType(), check.getVersion()), Function.identity()));
    }

}
