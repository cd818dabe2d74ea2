/*
 * Mutable record of how one Java type maps to a TypeScript type, filled in piece by piece during
 * translation. It links to other MappedType nodes for type parameters, superclass, interfaces,
 * subclasses and fields. translatedVia chains an indirectly mapped type back to the type that
 * pulled it in, and the explanation and logging methods walk that chain. Instances order by the
 * string form of their Java type, and PersistedTypeMeta is a flat, string-only snapshot of one
 * mapping.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.polyjson.PolyClassMetadata;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

class MappedType implements Comparable<MappedType> {

    String polyJsonType;
    boolean hasJavaSubclasses;
    String tsCustomType;  // When TSType is CUSTOM
    List<MappedType> manualImports = new ArrayList<>();
    Type javaType;
    TSType tsType;
    RelFile tsDefinitionFileNoExt; // no ext when importing
    /**
     * Set while a type is being processed so that self-referencing types do not recurse forever.
     */
    boolean inspected; // during processing, prevents recursion
    List<MappedType> typeParameters; // when PARAMETRIZED_TYPE

    MappedType rawJavaType;
    MappedType superclass;
    MappedType rawSuperclass; // the raw java type of the superclass
    List<MappedType> implementedInterfaces = new ArrayList<>();
    boolean hasPolyJsonAnnotation;
    PolyClassMetadata polyJsonMeta; // the @PolyJson that this class maps to
    List<MappedType> polyJsonSubclasses; // mapped subclasses of the @PolyJson class that are assignable to this class

    String tsName;
    List<String> tsNamespaces = new ArrayList<>();

    List<MappedType.MappedField> typeFields;
    List<MappedType.MappedField> uiDataFields;
    List<MappedType> subclasses = new ArrayList<>();

    ForeignMapping foreignMapping;  // When model is generated in a foreign directory

    boolean addToIndex = true;
    boolean generateUnion = false;
    String problem;
    List<MappedEnumValue> enumValues;
    boolean concrete;
    /** The mapped type through which this was indirectly mapped to a ts type (If null, it was explicitly annotated with @UIModel) */
    @Nullable MappedType translatedVia;
    int translatedViaDepth;

    /**
     * Needs javaType and tsDefinitionFileNoExt set; tsNamespaces is shared with this object rather
     * than copied, and only direct subclasses marked concrete are listed, by type name.
     */
    PersistedTypeMeta getPersistedTypeMeta() {
        PersistedTypeMeta typeMeta = new PersistedTypeMeta();
        typeMeta.javaType = javaType.getTypeName();
        typeMeta.tsDefinitionFileNoExt = tsDefinitionFileNoExt.getFullPath();
        typeMeta.tsName = tsName;
        typeMeta.tsType = tsType;
        typeMeta.tsNamespaces = tsNamespaces;
        typeMeta.concreteSubclasses = subclasses.stream().filter(mt -> mt.concrete).map(mt -> mt.javaType).map(Type::getTypeName).collect(Collectors.toList());
        return typeMeta;
    }

    /**
     * Walks translatedVia until it reaches an ENUM or INTERFACE link or the annotated root; e.g. C
     * via B (a PARAMETRIZED_TYPE) via A (an INTERFACE) yields A's type name.
     */
    String explainTranslation() {
        if (translatedVia == null) {
            return "UIModel annotation in the class hierarchy";
        } else if ((translatedVia.tsType == TSType.ENUM || translatedVia.tsType == TSType.INTERFACE)) {
            return translatedVia.javaType.getTypeName();
        } else {
            return translatedVia.explainTranslation();
        }
    }

    /**
     * Prints the message, then one indented line per link of the translatedVia chain, adding the
     * PolyJson annotated class when it differs from that link's Java type.
     */
    void logTranslationIssue(String message) {
        System.out.println("[!] " + message + " (" + javaType.getTypeName() + ")");
        MappedType current = this.translatedVia;
        while (current != null) {
            String line = "[!]     <- " + current.javaType.getTypeName();
            if (current.polyJsonMeta != null && current.polyJsonMeta.getAnnotatedClass() != current.javaType) {
                line += " (" + current.polyJsonMeta.getAnnotatedClass() + ")";
            }
            System.out.println(line);
            current = current.translatedVia;
        }
    }

    /**
     * Collects into a TreeSet ordered by compareTo, so a type reached along two paths appears
     * once, as do distinct entries whose Java types print the same.
     */
    Set<MappedType> listHierarchyRecursivelyIncludingSelf() {
        Set<MappedType> out = new TreeSet<>();
        if (!subclasses.isEmpty()) {
            for (MappedType subclass : subclasses) {
                out.addAll(subclass.listHierarchyRecursivelyIncludingSelf());
            }
        }
        out.add(this);
        return out;
    }

    /**
     * Compares Type.toString values; for classes these carry a kind prefix, so "class com.x.Z"
     * sorts before "interface com.x.A".
     */
    @Override
    public int compareTo(MappedType o) {
        Type t1 = this.javaType;
        Type t2 = o.javaType;
        return t1.toString().compareTo(t2.toString());
    }

    enum TSType {
        INTERFACE,
        STRING, NUMBER, LIST, MAP, BOOLEAN,
        ANY,
        UNKNOWN,
        ENUM,
        PARAMETRIZED_TYPE,
        TYPE_VARIABLE,
        CUSTOM
    }

    /**
     * One property of a generated TypeScript interface together with the mapped type of its value.
     */
    static class MappedField {
        String name;
        MappedType mt;
        boolean optional;
        String tsData;
    }

    static class MappedEnumValue {
        String name;
        String value;
    }

    static class ForeignMapping {
        Map<String, PersistedTypeMeta> javaToTs;
        File sourceDirectory;
        File importPathPrefix;
    }

    /**
     * Plain strings and lists only, so a mapping can be saved and read back as a ForeignMapping's
     * javaToTs entries without live Type objects.
     */
    static class PersistedTypeMeta {
        List<String> concreteSubclasses;
        String javaType;
        List<String> tsNamespaces = new ArrayList<>();
        String tsName;
        String tsDefinitionFileNoExt;
        TSType tsType;
    }
}
