/*
 * Three permission flags in which admin implies write and write implies read, as mayWrite and
 * mayRead compute. The with methods change this object in place and return it for chaining.
 */
package com.daltetra.fm.security.model;

public class Permissions {
    protected boolean admin;
    protected boolean write;
    protected boolean read;

    public Permissions() {
    }

    public Permissions(Permissions perm) {
        this.admin = perm.admin;
        this.write = perm.write;
        this.read = perm.read;
    }

    public Permissions deepCopy() {
        return new Permissions(this);
    }

    public Permissions withAdmin(boolean admin) {
        this.admin = admin;
        return this;
    }

    public Permissions withWrite(boolean write) {
        this.write = write;
        return this;
    }
    
    public Permissions withRead(boolean read) {
        this.read = read;
        return this;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean mayWrite() {
        return write || admin;
    }
    
    public boolean mayRead() {
        return read || write || admin; 
    }

    /**
     * Returns a new object holding the derived flags, so a write-only side yields read true. For
     * example, write-only joined with read-only gives admin false, write true and read true.
     */
    public Permissions union(Permissions permissions) {
        Permissions result = new Permissions();
        result.admin = this.admin || permissions.admin;
        result.write = this.mayWrite() || permissions.mayWrite();
        result.read = this.mayRead() || permissions.mayRead();
        return result;
    }
}
