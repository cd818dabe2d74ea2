package com.daltetra.fm.server.alerts;

import com.daltetra.fm.model.published.AlertingConfigurationDTO;
import com.daltetra.fm.model.published.ProtoAlertingConfiguration;
import com.daltetra.fm.model.published.ProtoCheckDefinition;
import com.daltetra.fm.model.published.ProtoCheckReporter;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to manage alerting configuration (empathize on configuration).
 */
@Service
public class AlertingUIService {

    @Autowired
    private CheckDefinitionCRUDService checkDefinitionCRUDService;

    @Autowired
    private MessagingChannelCRUDService messagingChannelCRUDService;

    @Autowired
    private CheckReporterCRUDService checkReporterCRUDService;

    @Autowired
    private AlertingDBService dbService;

    /**
     * Three independent reads, each scoped to the tenant.
     */
    public AlertingConfigurationDTO list(String tenantId) {
        AlertingConfigurationDTO alertingDTO = new AlertingConfigurationDTO();
        alertingDTO.messagingChannels = messagingChannelCRUDService.list(tenantId);
        alertingDTO.checkReporters = checkReporterCRUDService.list(tenantId);
        alertingDTO.checkDefinitions = checkDefinitionCRUDService.list(tenantId);
        return alertingDTO;
    }

    public AlertingConfigurationDTO update(String tenantId, ProtoAlertingConfiguration protoAlerting) {
        AlertingConfigurationDTO alertingDTO = new AlertingConfigurationDTO();
        // All three upserts share one transaction, in dependency order. Reporters need a saved
        // channel ID, and definitions need a saved reporter ID. Any client-sent channel or
        // reporter IDs on the incoming objects are overwritten. get(0) relies on the controller
        // having rejected empty channel and reporter lists.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Upsert messaging channels first
            alertingDTO.messagingChannels = messagingChannelCRUDService.bulkUpsert(tenantId, protoAlerting.messagingChannels, rwt);

            // Set proper messaging channel IDs for check reporters
            for (ProtoCheckReporter protoCheckReporter : protoAlerting.checkReporters) {
                // All check reporters are bound to the first messaging channel
                protoCheckReporter.messagingChannelId = alertingDTO.messagingChannels.get(0).id;
            }
            // Upsert check reporters then
            alertingDTO.checkReporters = checkReporterCRUDService.bulkUpsert(tenantId, protoAlerting.checkReporters, rwt);

            // Set proper check reporter IDs for check definitions
            for (ProtoCheckDefinition protoCheckDefinition : protoAlerting.checkDefinitions) {
                // All check definitions are bound to the first check reporter only
                protoCheckDefinition.checkReporterIds = List.of(alertingDTO.checkReporters.get(0).id);
            }
            // Upsert check definitions finally
            alertingDTO.checkDefinitions = checkDefinitionCRUDService.bulkUpsert(tenantId, protoAlerting.checkDefinitions, rwt);

            // Reached only if all three upserts succeed. An exception skips it, so nothing is
            // committed.
            rwt.commit();
        }
        return alertingDTO;
    }
}
