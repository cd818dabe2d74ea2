/*
 * JPA entity for one DNS record: its name, zone id, record type and zone type, with converters
 * choosing how the two enums are stored. All values are fixed at construction and read through
 * getters, and zoneType has no getter here.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.cloud.DNSService.RecordType;
import com.daltetra.fm.cloud.DNSService.ZoneType;
import com.daltetra.fm.model.dbconverters.DNSRecordTypeConverter;
import com.daltetra.fm.model.dbconverters.DNSZoneTypeConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * A DNS record created in a cloud DNS zone, kept so that it can be found and removed later.
 */
@Entity(name = "physicaldnsrecord")
public class PhysicalDNSRecord {
    /**
     * Assigned by the persistence provider on persist; null until then.
     */
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String zoneId;
    /**
     * The converters decide the stored form of both enums.
     */
    @Convert(converter = DNSRecordTypeConverter.class)
    private RecordType recordType;
    @Convert(converter = DNSZoneTypeConverter.class)
    private ZoneType zoneType;

    /**
     * Needed by JPA to create instances when loading rows; application code uses the four-argument
     * constructor.
     */
    protected PhysicalDNSRecord() {
    }

    /**
     * This is the only place the values are set, since there are no setters. A record changes only
     * by being replaced.
     */
    public PhysicalDNSRecord(String name, String zoneId, RecordType recordType, ZoneType zoneType) {
        this.name = name;
        this.zoneId = zoneId;
        this.recordType = recordType;
        this.zoneType = zoneType;
    }

    public String getName() {
        return name;
    }

    public String getZoneId() {
        return zoneId;
    }

    public RecordType getRecordType() {
        return recordType;
    }
}
