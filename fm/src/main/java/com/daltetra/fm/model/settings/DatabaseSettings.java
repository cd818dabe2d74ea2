package com.daltetra.fm.model.settings;

/**
 * FM database connection settings. There are no defaults, so every field is null until filled.
 */
public class DatabaseSettings {
    public String dbDialect;  // postgres, tidb
    public String dbDriver; // postgres driver class
    public String dbURL; 
    public String schema;
}
