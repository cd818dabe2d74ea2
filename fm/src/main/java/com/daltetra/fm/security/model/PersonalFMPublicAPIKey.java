/*
 * API key tied to a user by email address; copying also carries over the inherited tenant id and
 * base fields.
 */
package com.daltetra.fm.security.model;

public class PersonalFMPublicAPIKey extends FMPublicAPIKey {
    public String emailAddress;

    public PersonalFMPublicAPIKey() {
    }

    public PersonalFMPublicAPIKey(PersonalFMPublicAPIKey key) {
        super(key);
        this.emailAddress = key.emailAddress;
    }

    @Override
    public PersonalFMPublicAPIKey deepCopy() {
        return new PersonalFMPublicAPIKey(this);
    }
}
