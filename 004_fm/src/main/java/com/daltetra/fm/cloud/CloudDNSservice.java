/*
 * Routes every DNS operation to one provider-specific DNS service, chosen once at startup from the
 * cloud named in the application settings. Spring injects the AWS, Azure and GCP implementations,
 * and init stores the matching one in adapter. Each interface method then passes its arguments to
 * that service unchanged and returns its result. Because this bean is @Primary, Spring supplies it
 * wherever a single DNSservice is injected.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.cloud.aws.AWSDNSService;
import com.daltetra.fm.cloud.azure.AzureDNSService;
import com.daltetra.fm.cloud.gcp.GCPDNSService;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class CloudDNSservice implements DNSservice {

	@Autowired
	private AWSDNSService awsdnsService;

	@Autowired
	private AzureDNSService azureDNSService;

	@Autowired
	private GCPDNSService gcpdnsService;


	/**
	 * Only init sets this field. The cloud setting is read just once, so a later change to it does
	 * not switch providers, and any call made before init fails on a null adapter.
	 */
	private DNSservice adapter;

	@PostConstruct
	public void init() {
		adapter = createAdapter();
	}

	private DNSservice createAdapter() {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		// A null cloud value throws NullPointerException here rather than reaching the default
		// branch.
		switch (settings.cloud) {
			case AWS:
				return awsdnsService;
			case AZURE:
				return azureDNSService;
			case GCP:
				return gcpdnsService;
			default:
				throw new IllegalStateException("Invalid cloud type: " + settings.cloud);
		}
	}

	@Override
	public Map<ZoneType, PhysicalDNSRecord> addDNSRecords(VirtualNetwork virtualNetwork, String recordName, String targetPublicIP, String targetPrivateIp, RecordType recordType, Map<String, String> tags) {
		return adapter.addDNSRecords(virtualNetwork, recordName, targetPublicIP, targetPrivateIp, recordType, tags);
	}

	@Override
	public void removeDNSRecords(VirtualNetwork virtualNetwork, String recordName, RecordType recordType, boolean computeDNSNameWithZone) {
		adapter.removeDNSRecords(virtualNetwork, recordName, recordType, computeDNSNameWithZone);
	}

	@Override
	public Map<ZoneType, String> getFQDNs(VirtualNetwork virtualNetwork, String recordName) {
		return adapter.getFQDNs(virtualNetwork, recordName);
	}

	@Override
	public String getPublicDNSZoneDomain(VirtualNetwork virtualNetwork) {
		return adapter.getPublicDNSZoneDomain(virtualNetwork);
	}

	@Override
	public String getPrivateDNSZoneDomain(VirtualNetwork virtualNetwork) {
		return adapter.getPrivateDNSZoneDomain(virtualNetwork);
	}

	@Override
    public void checkIfZoneExist(VirtualNetwork virtualNetwork, String zoneId) {
		adapter.checkIfZoneExist(virtualNetwork, zoneId);
	}
}
