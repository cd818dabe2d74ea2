/*
 * Maps one row of the sublicense table to a tenant, a label and the restriction text. No generator
 * is declared, so the string id must be set before the entity is persisted.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * A tenant's named restriction of its licence; sublicense holds the restriction as JSON.
 */
@Entity(name = "sublicense")
public class Sublicense {
    @Id
    private String id;
    /**
     * Lazy and non-optional: the tenant loads only when it is accessed, and a row cannot be saved
     * without one. There is no getter, so this class only sets it.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;
    private String label;
    /**
     * A text column, so the restriction JSON is not limited to a short varchar length.
     */
    @Column(columnDefinition = "text")
    private String sublicense;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSublicense() {
        return sublicense;
    }

    public void setSublicense(String sublicense) {
        this.sublicense = sublicense;
    }
}
