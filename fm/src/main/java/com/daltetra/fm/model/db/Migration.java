/*
 * Maps the fmmigration entity, whose only column is a public string key.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity(name = "fmmigration")
public class Migration {
    @Id
    public String id;
}
