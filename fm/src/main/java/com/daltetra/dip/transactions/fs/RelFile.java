/*
 * An immutable path value used as the key type across the file-system layer. The constructors
 * split strings on "/" and drop empty parts, so "a//b/" and "/a/b" give the same two elements and
 * are equal. Every operation builds a new instance, and equality, hashing and ordering depend only
 * on the element list.
 */
package com.daltetra.dip.transactions.fs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A path relative to the root of a file system, held as its list of elements. The root has no
 * elements. Ordering is element by element, so a path sorts right before all of its descendants.
 */
public final class RelFile implements Comparable<RelFile> {
    private static final RelFile ROOT = new RelFile(Collections.emptyList());

    private final List<String> elements;

    private RelFile(List<String> elements) {
        // The private constructor always receives a fresh or already immutable list, so wrapping
        // it read-only lets getElements hand it out without copying.
        this.elements = Collections.unmodifiableList(elements);
    }

    public RelFile(String path) {
        this(split(path));
    }

    public RelFile(RelFile parent, String path) {
        this(concat(parent.elements, split(path)));
    }

    private static List<String> split(String path) {
        List<String> ret = new ArrayList<>();
        // Only empty parts are dropped: "." and ".." stay as ordinary elements, and an empty or
        // all-slash string gives the root.
        for (String e : path.split("/")) {
            if (!e.isEmpty()) {
                ret.add(e);
            }
        }
        return ret;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> ret = new ArrayList<>(a);
        ret.addAll(b);
        return ret;
    }

    public static RelFile fromPath(String path) {
        return new RelFile(path);
    }

    /**
     * A file of the global configuration, i.e. relative to the root of the configuration folder.
     */
    public static RelFile global(String path) {
        // Returns the same path as fromPath.
        return fromPath(path);
    }

    public static RelFile root() {
        return ROOT;
    }

    public List<String> getElements() {
        return elements;
    }

    public int length() {
        return elements.size();
    }

    public boolean isRoot() {
        return elements.isEmpty();
    }

    /**
     * Null for the root.
     */
    public RelFile getParent() {
        // The prefix is copied because subList is a view over this path's list; a/b/c gives a/b,
        // and a gives the root.
        return isRoot() ? null : new RelFile(new ArrayList<>(elements.subList(0, elements.size() - 1)));
    }

    public RelFile append(String path) {
        return new RelFile(this, path);
    }

    public RelFile append(List<String> moreElements) {
        return new RelFile(concat(elements, moreElements));
    }

    public RelFile append(String[] moreElements) {
        return append(Arrays.asList(moreElements));
    }

    public RelFile skipHead(int count) {
        // A count equal to the length gives the root; a larger count makes subList throw
        // IndexOutOfBoundsException.
        return new RelFile(new ArrayList<>(elements.subList(count, elements.size())));
    }

    /**
     * True when other is this path or one of its descendants.
     */
    public boolean isAncestorOf(RelFile other) {
        // The test is element by element, not a string prefix: a is an ancestor of a/b but not of
        // ab, and the root is an ancestor of every path.
        return other.elements.size() >= elements.size() && other.elements.subList(0, elements.size()).equals(elements);
    }

    /**
     * This is also true when parent equals this path or lies any number of levels above it;
     * isStrictChildOf excludes only the equal case.
     */
    public boolean isChildOf(RelFile parent) {
        return parent.isAncestorOf(this);
    }

    public boolean isStrictChildOf(RelFile parent) {
        return elements.size() > parent.elements.size() && parent.isAncestorOf(this);
    }

    /**
     * Every non-root path from the first element down to this one, e.g. "a", "a/b", "a/b/c".
     */
    public List<RelFile> walk() {
        // The root yields an empty list.
        List<RelFile> ret = new ArrayList<>();
        for (int i = 1; i <= elements.size(); i++) {
            ret.add(new RelFile(new ArrayList<>(elements.subList(0, i))));
        }
        return ret;
    }

    public String getFullPath() {
        return String.join("/", elements);
    }

    public File resolve(File root) {
        return isRoot() ? root : new File(root, getFullPath());
    }

    @Override
    public int compareTo(RelFile o) {
        // Element strings are compared with String.compareTo, so uppercase sorts before lowercase,
        // and a/b sorts before a-b even though the string "a-b" is smaller than "a/b".
        int n = Math.min(elements.size(), o.elements.size());
        for (int i = 0; i < n; i++) {
            int c = elements.get(i).compareTo(o.elements.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(elements.size(), o.elements.size());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelFile && elements.equals(((RelFile) o).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
