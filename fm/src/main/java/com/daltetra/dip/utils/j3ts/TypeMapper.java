/*
 * Turns Java reflection types into MappedType descriptions from which TypeScript definitions are
 * produced. mapType is the single entry point: it keeps one MappedType per Type in localMappings,
 * registers each entry before inspecting it, and lets inspectType fill in the kind, name, target
 * file, fields, enum values, type parameters and superclass, recursing back through mapType for
 * every referenced type. For a class, foreign mappings, then UIType annotations and custom
 * mappings, are consulted before the built-in rules. The currentTranslatedVia pair records which
 * type led to each mapping and keeps the shallowest such path. exploreAndGenerateUnionOfSubclasses
 * marks an interface mapping for union output and collects its subclasses.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.MappedType.MappedEnumValue;
import com.daltetra.dip.utils.j3ts.MappedType.MappedField;
import com.daltetra.dip.utils.j3ts.MappedType.PersistedTypeMeta;
import com.daltetra.dip.utils.j3ts.MappedType.TSType;
import com.daltetra.dip.utils.polyjson.PolyClassMetadata;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIField;
import com.daltetra.j2ts.annotations.UIIgnore;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.daltetra.j2ts.annotations.UIType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TypeMapper {
    private final ClassScanner classScanner;
    /**
     * Searched in list order by fully qualified class name; the first mapping that knows a class
     * decides its TypeScript identity.
     */
    private final List<MappedType.ForeignMapping> foreignMappings;
    /**
     * Cache from Java type to its mapping; an entry is added before inspection, so
     * self-referencing types resolve to the same object and recursion ends.
     */
    private final Map<Type, MappedType> localMappings = new HashMap<>();
    /**
     * Literal TypeScript type strings keyed by class, looked up for the class and each of its
     * superclasses.
     */
    private final HashMap<Class<?>, String> customMappings;

    /**
     * Mapping whose inspection is in progress; mapType sets it around inspectType and restores it
     * afterwards, so it is null for calls made from outside.
     */
    private MappedType currentTranslatedVia;
    /**
     * Number of nested mapType inspections currently running; 0 for a call from outside.
     */
    private int currentTranslatedViaDepth;

    public TypeMapper(ClassScanner classScanner, List<MappedType.ForeignMapping> foreignMapping,
            HashMap<Class<?>, String> customMappings) {
        this.classScanner = classScanner;
        this.foreignMappings = foreignMapping;
        this.customMappings = customMappings;
    }

    /**
     * Copies the cache and sorts by Java type name, so output order does not depend on HashMap
     * iteration; entries flagged with a problem are included too.
     */
    public List<MappedType> getAllMappedTypes() {
        List<MappedType> out = new ArrayList<>(localMappings.values());
        out.sort(Comparator.comparing(mt -> mt.javaType.getTypeName()));
        return out;
    }

    /**
     * The inspected flag makes a second call on the same mapping a no-op.
     */
    private void inspectType(MappedType mt) throws Exception {
        if (mt.inspected) {
            return;
        } else {
            mt.inspected = true;
        }

        if (mt.javaType instanceof Class<?>) {
            Class<?> clazz = (Class<?>) mt.javaType;
            String javaClassName = clazz.getName();
            // Anonymous classes become UNKNOWN immediately and skip every later rule.
            if(clazz.isAnonymousClass()) {
                mt.tsType = TSType.UNKNOWN;
                mt.problem = clazz.getName();
                return;
            }
            // hasPolyJsonAnnotation is true only for the class that carries the PolyJSON
            // annotation itself; the listed subclasses are filtered to those assignable to this
            // class, sorted by name and mapped.
            PolyClassMetadata polyJsonMeta = JSON.getPolyJsonMeta(clazz);
            if (polyJsonMeta != null) {
                mt.polyJsonMeta = polyJsonMeta;
                mt.hasPolyJsonAnnotation = (polyJsonMeta.getAnnotatedClass() == clazz);
                mt.polyJsonType = polyJsonMeta.getTypeFromClass(clazz);
                mt.polyJsonSubclasses =
                        polyJsonMeta.listSubClasses().stream()
                        .filter(clazz::isAssignableFrom)
                        .sorted(Comparator.comparing(Class::getName))
                        .map(ExceptionUtils.checkedFunction(this::mapType))
                        .collect(Collectors.toList());
            }
            // A foreign hit copies the already published TypeScript identity and returns, so no
            // fields or file are computed here; PolyJSON data set above is kept.
            for (MappedType.ForeignMapping foreignMapping : foreignMappings) {
                PersistedTypeMeta typeMeta = foreignMapping.javaToTs.get(javaClassName);
                if (typeMeta != null) {
                    mt.tsType = typeMeta.tsType;
                    mt.tsName = typeMeta.tsName;
                    mt.tsDefinitionFileNoExt = RelFile.fromPath(typeMeta.tsDefinitionFileNoExt);
                    mt.tsNamespaces = typeMeta.tsNamespaces;
                    mt.foreignMapping = foreignMapping;
                    return;
                }
            }
            // Walks from the class up through its superclasses; the nearest class with either
            // override decides, and on the same class the annotation is checked before
            // customMappings.
            for (Class<?> curClass = clazz; curClass != null; curClass = curClass.getSuperclass()) {
                UIType uiType = curClass.getAnnotation(UIType.class);
                if (uiType != null) {
                    mt.tsType = TSType.CUSTOM;
                    mt.tsCustomType = uiType.value();
                    mt.problem = clazz.getName() + " (overriden)";
                    for (Class<?> manualImport : uiType.manualImports()) {
                        mt.manualImports.add(mapType(manualImport)); // will create a forward reference
                    }
                    return;
                }
                String customMapping = customMappings.get(curClass);
                if(customMapping != null) {
                    mt.tsType = TSType.CUSTOM;
                    mt.tsCustomType = customMapping;
                    mt.problem = clazz.getName() + " (overriden)";
                    return;
                }
            }
            // Order matters below: JsonObject is tested before the generic JsonElement branch, so
            // it becomes MAP rather than ANY, and arrays are only reached when no earlier rule
            // matched.
            if (CharSequence.class.isAssignableFrom(clazz) || char.class == clazz || Character.class == clazz) {
                mt.tsType = TSType.STRING;
            } else if (Number.class.isAssignableFrom(clazz)
                    || double.class == clazz || int.class == clazz || long.class == clazz
                    || short.class == clazz || byte.class == clazz || float.class == clazz
                    || Double.class == clazz || Integer.class == clazz || Long.class == clazz
                    || Short.class == clazz || Byte.class == clazz || Float.class == clazz) {
                mt.tsType = TSType.NUMBER;
            } else if (Object.class == clazz) {
                mt.tsType = TSType.ANY;
                mt.problem = clazz.getName(); // We don't want any ANY in the output TS files
            } else if (Boolean.class == clazz || boolean.class == clazz) {
                mt.tsType = TSType.BOOLEAN;
            } else if (mt.javaType == JsonObject.class || Map.class.isAssignableFrom(clazz)) {
                mt.tsType = TSType.MAP;
                // A raw Map has no type arguments, so keys default to string and values to
                // JsonElement.
                mt.typeParameters = Lists.newArrayList(mapType(String.class), mapType(JsonElement.class));
            } else if (mt.javaType == JsonArray.class || Collection.class.isAssignableFrom(clazz)) {
                mt.tsType = TSType.LIST;
                mt.typeParameters = Lists.newArrayList(mapType(JsonElement.class));
            } else if (JsonElement.class.isAssignableFrom(clazz)) {
                mt.tsType = TSType.ANY;
                mt.problem = clazz.getName(); // We don't want any ANY in the output TS files
            } else if (clazz.isArray()) {
                mt.tsType = TSType.LIST;
                mt.typeParameters = Lists.newArrayList(mapType(clazz.getComponentType()));
            } else {
                // Any other class becomes a generated enum or interface named by its simple name.
                mt.tsName = clazz.getSimpleName();
                ClassScanner.RootMapping rootMapping = classScanner.getRootMappingForClass(clazz);
                // A class outside every root is still generated, under RelFile.root(), but flagged
                // with a problem.
                if (rootMapping == null) {
                    mt.problem = clazz.getName() + " outside roots";
                    mt.logTranslationIssue("Class outside root");
                }

                // Example: com.x.Outer$Inner gives javaNameInPackage "Outer$Inner", parts
                // ["Outer","Inner"], namespaces ["Outer"], while tsName stays "Inner".
                int idx = javaClassName.lastIndexOf(".");
                String javaNameInPackage = idx == -1 ? javaClassName :  javaClassName.substring(idx + 1);
                if (javaNameInPackage.contains("$")) {
                    // Typescript namespaces support
                    String[] parts = StringUtils.split(javaNameInPackage, "$");
                    parts = Arrays.copyOf(parts, parts.length - 1); // last element is the class name itself
                    mt.tsNamespaces.addAll(Arrays.asList(parts));
                }
                // javaPackageName keeps its trailing dot, e.g. "com.x."; StringUtils.split drops
                // the empty token, giving ["com","x"].
                String javaPackageName = javaClassName.substring(0, javaClassName.length() - javaNameInPackage.length());
                // Nested classes use their outermost namespace as the unit name, so they land in
                // the same file as the enclosing class.
                String tsUnitName = (mt.tsNamespaces.isEmpty() ? mt.tsName : mt.tsNamespaces.get(0));
                // Example: "UserAccount" becomes "-User-Account", lowercased to "-user-account";
                // the leading dash is removed next.
                String tsFileName = tsUnitName.replaceAll("([A-Z]+)", "-$1").toLowerCase(); // kebab-case
                if (tsFileName.startsWith("-")) {
                    tsFileName = tsFileName.substring(1);
                }

                // Example: target directory plus com/x, then the file name without extension, such
                // as user-account.
                RelFile tsFileDirectory = (rootMapping == null ? RelFile.root() : rootMapping.targetTypeScriptDirectory)
                    .append(StringUtils.split(javaPackageName, "."));
                mt.tsDefinitionFileNoExt = tsFileDirectory.append(tsFileName);

                // Assume we will generate an interface
                mt.tsType = clazz.isEnum() ? TSType.ENUM : TSType.INTERFACE;

                UIModel uiModelAnnotation = clazz.getAnnotation(UIModel.class);
                if (uiModelAnnotation != null) {
                    mt.addToIndex = uiModelAnnotation.index();
                }

                // Make sure fields are always listed in alphabetical order
                Field[] sortedFields = Arrays.stream(clazz.getDeclaredFields())
                        // This one is handled by PolyJSON
                        .filter(f -> polyJsonMeta == null  ||  !Objects.equals(polyJsonMeta.getTypeProperty(), f.getName()))
                        .filter(f -> !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic())
                        .sorted(Comparator.comparing(Field::getName).thenComparing(Field::getModifiers))
                        .toArray(Field[]::new);
                // Only fields declared on this class are read; inherited fields reach TypeScript
                // through the superclass mapping. The PolyJSON type property, transient and
                // synthetic fields are already filtered out.
                for (Field field : sortedFields) {
                    boolean isStatic = Modifier.isStatic(field.getModifiers());

                    boolean hasUIData = field.getAnnotation(UIData.class) != null;

                    // Static fields are kept only with UIData, and enums keep no instance fields;
                    // enum constants are static, so they are skipped here and taken from
                    // getEnumConstants below.
                    if ((isStatic && !hasUIData) || (!isStatic && clazz.isEnum())) {
                        continue;
                    }

                    if (field.getAnnotation(UIIgnore.class) != null) {
                        // Don't include this field in the UI
                        continue;
                    }

                    MappedType.MappedField mappedField = new MappedField();
                    mappedField.name = field.getName();
                    Type fieldType = field.getGenericType();
                    // Without a field-level UIType the field type is mapped normally and is
                    // optional when marked Nullable or UINullable.
                    UIType uiType = field.getAnnotation(UIType.class);
                    if (uiType == null) {
                        mappedField.mt = mapType(fieldType);
                        mappedField.optional = field.getAnnotation(Nullable.class) != null ||
                            field.getAnnotation(UINullable.class) != null;
                    } else {
                        // A field-level UIType builds a fresh mapping that is never put in
                        // localMappings, so it does not appear in getAllMappedTypes, and the field
                        // is never optional.
                        mappedField.mt = new MappedType();
                        mappedField.mt.tsType = TSType.CUSTOM;
                        mappedField.mt.javaType = fieldType;
                        mappedField.mt.tsCustomType = uiType.value();
                        mappedField.mt.problem = "Overriden type";
                        mappedField.optional = false;
                        for (Class<?> manualImport : uiType.manualImports()) {
                            mappedField.mt.manualImports.add(mapType(manualImport)); // will create a forward reference
                        }
                    }
                    if (isStatic) {
                        // Static fields are just const
                        mappedField.tsData = JSON.stablePrettyJson(field.get(null));
                        // Both field lists are created lazily and stay null when the class has no
                        // such fields.
                        if (mt.uiDataFields == null) {
                            mt.uiDataFields = new ArrayList<>();
                        }
                        mt.uiDataFields.add(mappedField);
                    } else {
                        if (mt.typeFields == null) {
                            mt.typeFields = new ArrayList<>();
                        }
                        mt.typeFields.add(mappedField);
                    }
                }
                if (uiModelAnnotation != null) {
                    // Extra fields from UIModel are appended after the sorted reflected fields, in
                    // annotation order, always as required custom types.
                    for (UIField additionalField : uiModelAnnotation.extraFields()) {
                        MappedType.MappedField mappedField = new MappedField();
                        mappedField.name = additionalField.name();
                        mappedField.mt = new MappedType();
                        mappedField.mt.tsType = TSType.CUSTOM;
                        mappedField.mt.tsCustomType = additionalField.value();
                        for (Class<?> manualImport : additionalField.manualImports()) {
                            mappedField.mt.manualImports.add(mapType(manualImport)); // will create a forward reference
                        }
                        mappedField.mt.problem = "Manually added field";
                        mappedField.optional = false;
                        if (mt.typeFields == null) {
                            mt.typeFields = new ArrayList<>();
                        }
                        mt.typeFields.add(mappedField);
                    }
                }
                if (clazz.isEnum()) {
                    // Example: a constant RED whose toString returns "red" yields name RED and
                    // value "red".
                    mt.enumValues = Arrays.stream(clazz.getEnumConstants())
                            .map(enumConstant -> {
                                MappedType.MappedEnumValue enumValue = new MappedEnumValue();
                                enumValue.name = ((Enum<?>) enumConstant).name();
                                enumValue.value = enumConstant.toString(); // Note that we use toString rather than name
                                return enumValue;
                            })
                            .collect(Collectors.toList());
                } else {
                    mt.tsType = TSType.INTERFACE;
                    // Declared type parameters map to TYPE_VARIABLE entries carrying only their
                    // names.
                    mt.typeParameters = Arrays.stream(clazz.getTypeParameters())
                            .map(ExceptionUtils.checkedFunction(this::mapType))
                            .collect(Collectors.toList());
                    // Interfaces report the abstract modifier, so they are never concrete.
                    mt.concrete = !Modifier.isAbstract(clazz.getModifiers());
                    Class<?> superclass = clazz.getSuperclass();
                    // rawSuperclass stays null for interfaces and for classes extending Object
                    // directly.
                    if (superclass != null && !superclass.equals(Object.class)) {
                        mt.rawSuperclass = mapType(superclass);
                    }
                    // For a class extending Object directly this maps Object itself, an ANY entry,
                    // while rawSuperclass stays null; for extends Base<String> it yields a
                    // PARAMETRIZED_TYPE mapping; for interfaces it is null and falls back to
                    // rawSuperclass.
                    Type sc = clazz.getGenericSuperclass();
                    if (sc != null) {
                        mt.superclass = mapType(sc);
                    } else {
                        mt.superclass = mt.rawSuperclass;
                    }
                    // Registers each type argument of a generic superclass; repeated calls hit the
                    // cache.
                    if(clazz.getGenericSuperclass() instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType)(clazz.getGenericSuperclass());
                        Type[] typeArgs = pt.getActualTypeArguments();
                        for (Type typeArg : typeArgs) {
                            mapType(typeArg); // map the type arguments of the generic superclass
                        }
                    }
                    mt.hasJavaSubclasses = classScanner.hasSubclasses(clazz);
                    // PolyJSON types always get their subclass union explored.
                    if (mt.polyJsonMeta != null) {
                        exploreAndGenerateUnionOfSubclasses(mt);
                    }
                }
            }
        } else if (mt.javaType instanceof ParameterizedType) {
            Type raw = ((ParameterizedType)mt.javaType).getRawType();
            if (raw instanceof Class<?>) {
                Class<?> rawClass = (Class<?>) raw;
                // Key and value types are resolved through Gson, so a subtype that fixes Map's
                // parameters still yields the right pair.
                if (Map.class.isAssignableFrom(rawClass)) {
                    mt.tsType = TSType.MAP;
                    mt.typeParameters = Arrays.stream($Gson$Types.getMapKeyAndValueTypes(mt.javaType, rawClass))
                            .map(ExceptionUtils.checkedFunction(this::mapType))
                            .collect(Collectors.toList());
                    MappedType keyType = mt.typeParameters.get(0);
                    // Example: Map<Long,Foo> keeps its NUMBER key, while Map<Foo,Bar> with an
                    // INTERFACE key gets a string key and logs an issue.
                    if(keyType.tsType != TSType.STRING && keyType.tsType != TSType.ENUM
                            && keyType.tsType != TSType.NUMBER && keyType.tsType != TSType.ANY) {
                        // Other key types fall back to string keys
                        mt.typeParameters.set(0, mapType(String.class));
                        mt.logTranslationIssue("Invalid map key (must be string or enum)");
                    }
                } else if (Collection.class.isAssignableFrom(rawClass)) {
                    mt.tsType = TSType.LIST;
                    mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getCollectionElementType(mt.javaType, rawClass)));
                } else if (rawClass.isArray()) {
                    mt.tsType = TSType.LIST;
                    mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getArrayComponentType(mt.javaType)));
                }
            }
            // Any other parameterized type keeps its arguments plus a link to the raw class
            // mapping, e.g. Box<String> gives parameters [STRING] and rawJavaType pointing to Box.
            if (mt.tsType == null) {
                mt.tsType = TSType.PARAMETRIZED_TYPE;
                mt.typeParameters = Arrays.stream(((ParameterizedType) mt.javaType).getActualTypeArguments())
                        .map(ExceptionUtils.checkedFunction(this::mapType))
                        .collect(Collectors.toList());
                mt.rawJavaType = mapType(raw);
            }
        } else if (mt.javaType instanceof TypeVariable<?>) {
            mt.tsType = TSType.TYPE_VARIABLE;
            // Only the variable's name is kept; its bounds are not mapped.
            mt.tsName = ((TypeVariable<?>) mt.javaType).getName();
        } else if (mt.javaType instanceof GenericArrayType) {
            // Example: T[] becomes LIST with a TYPE_VARIABLE T parameter.
            mt.tsType = TSType.LIST;
            mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getArrayComponentType(mt.javaType)));
        }
        // Reached for any Type kind or class that no branch above assigned.
        if (mt.tsType == null) {
            mt.tsType = TSType.UNKNOWN;
            mt.problem = "No mapping for " + mt.javaType;
            mt.logTranslationIssue("No mapping");
        }
    }

    /**
     * Public entry that maps a type and forces union exploration; this only has an effect when the
     * result is an INTERFACE.
     */
    public void mapTypeAndGenerateUnion(Type type) throws Exception {
        exploreAndGenerateUnionOfSubclasses(mapType(type));
    }

    private void exploreAndGenerateUnionOfSubclasses(MappedType mt) throws Exception {
        // The generateUnion flag makes exploration run once per mapping; INTERFACE is only
        // assigned in the Class branch, so the casts to Class hold.
        if (!mt.generateUnion && mt.tsType == TSType.INTERFACE) {
            mt.generateUnion = true;
            for (Class<?> subclass : classScanner.listSubclasses((Class<?>)mt.javaType)) {
                MappedType subMt = mapType(subclass);
                // Hide subclass that are actually transient stubs for anonymous classes
                if(subMt.tsType == TSType.INTERFACE) {
                    mt.subclasses.add(subMt);
                }
                // When the parent is a Java interface, every listed subclass records it as
                // implemented, including subclasses left out of the union.
                if(((Class<?>)mt.javaType).isInterface()) {
                    subMt.implementedInterfaces.add(mt);
                }
            }
            // For a foreign-mapped union, subclasses are compared by type name against the
            // published concrete subclasses; e.g. three local subclasses with two known logs "1
            // subclass(es) missing in union type".
            if (mt.foreignMapping != null) {
                // Check that the foreign union type knows every subclass
                PersistedTypeMeta meta = mt.foreignMapping.javaToTs.get(mt.javaType.getTypeName());
                List<MappedType> subclassesNotKnownInForeignMapping = mt.subclasses.stream()
                        .filter(subMt -> !meta.concreteSubclasses.contains(subMt.javaType.getTypeName()))
                        .collect(Collectors.toList());
                if(!subclassesNotKnownInForeignMapping.isEmpty()) {
                    mt.logTranslationIssue(subclassesNotKnownInForeignMapping.size() + " subclass(es) missing in union type");
                }
            }
        }
    }

    private MappedType mapType(Type type) throws Exception {
        Preconditions.checkNotNull(type);
        // Wildcards collapse to their first upper bound: ? extends Foo maps as Foo, and ? super
        // Foo has upper bound Object, so it maps to ANY.
        if (type instanceof WildcardType) {
            // Should be safe to assign as there is only a single subtype in Java
            Type[] upper = ((WildcardType)type).getUpperBounds();
            if (upper.length > 0) {
                type = upper[0];
            } else {
                type = JsonElement.class;
            }
        }
        // Cache hit returns the existing mapping without inspecting it again.
        MappedType mt = localMappings.get(type);
        if (mt == null) {
            mt = new MappedType();
            // A new entry records the mapping under inspection that reached it and that depth;
            // both are null and 0 for an outside call.
            mt.translatedVia = currentTranslatedVia;
            mt.translatedViaDepth = currentTranslatedViaDepth;
            mt.javaType = type;
            // Registering before inspectType is what ends recursion: for class Node with a field
            // Node next, the inner mapType(Node) finds this entry and returns it at once.
            localMappings.put(type, mt);
            // Saved and restored so that types reached during this inspection name this mapping as
            // their origin, and later siblings see the caller again.
            MappedType previousTranslatedVia = currentTranslatedVia;
            currentTranslatedVia = mt;
            currentTranslatedViaDepth++;
            inspectType(mt);
            currentTranslatedViaDepth--;
            currentTranslatedVia = previousTranslatedVia;
        }
        // When a type is reached again from a shallower point, the origin is replaced, so
        // translatedVia always records the shortest chain seen so far; e.g. first seen at depth 3,
        // later requested from outside, it becomes null at depth 0.
        if(currentTranslatedViaDepth < mt.translatedViaDepth) {
            mt.translatedVia = currentTranslatedVia;
            mt.translatedViaDepth = currentTranslatedViaDepth;
        }
        return mt;
    }


}
