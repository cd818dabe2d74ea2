/*
 * Serves two UI endpoints for blueprint deployment, each first resolving the caller's auth context
 * from the request and requiring tenant-admin rights on the caller's own tenant. The deploy
 * endpoint parses a JSON deployment request, rejects it if any of its four hostname mappings
 * repeat, and hands it to BlueprintsService, passing the result to writeJSON. The networks
 * endpoint collects the virtual networks of the caller's tenant that no logical instance uses yet,
 * each with its public and private DNS zone domains from FQDNService.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class BlueprintsController extends DIPInternalControllerBase {
	@Autowired
	private FMUIAuthService uiAuthService;
	@Autowired
	private FMPermissionsService permissionsService;
	@Autowired
	private BlueprintsService blueprintsService;
	@Autowired
	private FQDNService<?, ?> fqdnService;

	@RequestMapping("/api/ui/blueprints/deploy")
	public void deployBlueprint(HttpServletRequest req, HttpServletResponse resp, @RequestParam String blueprintRequest) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);

		final BlueprintsService.BlueprintDeploymentRequest request = JSON.parse(blueprintRequest, BlueprintsService.BlueprintDeploymentRequest.class);

		// Check unique hostnames
		final List<String> hostnames = Stream.of(request.settings.designHostnameMapping, request.settings.deployerHostnameMapping, request.settings.automationHostnameMapping, request.settings.adminHostnameMapping).filter(
				Objects::nonNull).collect(Collectors.toList());
		// Unset (null) mappings are dropped first, so several absent hostnames never count as
		// duplicates. Each remaining name is counted across the whole list; e.g. design "a",
		// deployer "a", admin "b" gives the set {"a"}, and the message reads: Can't use the same
		// hostname(s) twice: 'a'.
		final Set<String> duplicatedHostnames = hostnames.stream().filter(hostname -> Collections.frequency(hostnames, hostname) > 1).collect(Collectors.toSet());
		if (duplicatedHostnames.size() > 0) {
			// The comparison is exact string equality, so names that differ only in letter case
			// are not treated as duplicates.
			throw new IllegalArgumentException("Can't use the same hostname(s) twice: '" + duplicatedHostnames.stream().collect(Collectors.joining("', '")) + "'");
		}

		// Deployment only runs once the hostname check passes; the IllegalArgumentException above
		// ends the request before it.
		writeJSON(resp, blueprintsService.deploy(authCtx, request));
	}

	@RequestMapping("/api/ui/blueprints/get-networks")
	public void getNetworks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);

		// The database service is looked up from the Spring context on each call instead of being
		// injected like the other services.
		DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
		InstanceCreationDataService.InstanceCreationData ret = new InstanceCreationDataService.InstanceCreationData();
		// The tenant comes from the caller's auth context, so only that tenant's networks are
		// listed; the assert fires only when JVM assertions are enabled.
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
		assert tenant != null;
		for (VirtualNetwork vn : dbService.listResults(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.tenant=?1", tenant)) {
			List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.virtualNetwork=?1", vn);
			// A network is skipped as soon as any logical instance references it, so only networks
			// with no logical instance end up in the result.
			if (instanceList.size() > 0) {
				continue;
			}
			// A missing DNS zone becomes null in the summary instead of failing the request.
			String publicDnsZone = fqdnService.getPublicDnsZoneDomain(vn).orElse(null);
			String privateDnsZone = fqdnService.getPrivateDnsZoneDomain(vn).orElse(null);
			// The boolean argument is true only when the network has a second AWS subnet id set.
			ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy(), vn.getAwsSecondSubnetId() != null, publicDnsZone, privateDnsZone, vn.getDnsStrategy()));
		}
		writeJSON(resp, ret);
	}
}
