/*
 * Builds the text of one TypeScript definition file from mapped types. writeTypeDefinition writes
 * each interface or enum, plus its aliases, unions, PolyJSON constants and type guards, into a
 * tree of per-namespace buffers; currentEmitter tracks which buffer receives output.
 * writeTypeReference and addExport record the types the file refers to or re-exports. generateCode
 * must run after every definition and export has been added: it turns those records into sorted
 * import and export statements, then prints the namespace tree with indentation, leaving out
 * namespaces that hold no text.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Splitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

class TSFileEmitter {

    /**
     * One node of the namespace tree; children is a TreeMap so nested namespaces are printed in
     * name order, and parent lets leaveNamespace step back out.
     */
    static class NamespaceEmitter {
        NamespaceEmitter parent;
        TreeMap<String, NamespaceEmitter> children = new TreeMap<>();
        StringBuilder definitionsBuffer = new StringBuilder();
    }

    /**
     * Compared with each type's definition file to drop imports from the file itself, and used by
     * Translator as the key and output path of this emitter.
     */
    public final RelFile tsDefinitionFileNameNoExt;
    /**
     * Sets of types; identical import strings built from different types are collapsed again later
     * in dedupImportsExports.
     */
    private final Set<MappedType> imports = new HashSet<>();
    private final Set<MappedType> exports = new HashSet<>();

    /**
     * Text reaches the output only through these buffers; every definition starts and must end
     * with currentEmitter back on rootEmitter.
     */
    NamespaceEmitter rootEmitter = new NamespaceEmitter();
    NamespaceEmitter currentEmitter = rootEmitter;

    public TSFileEmitter(RelFile tsDefinitionFileNameNoExt) {
        this.tsDefinitionFileNameNoExt = tsDefinitionFileNameNoExt;
    }

    /**
     * Splits on '\n', prefixes four spaces per level and ends every line, the last included, with
     * '\n'; e.g. "a\nb" at level 1 gives "    a\n    b\n", and an empty string gives one line of
     * indentation only.
     */
    private void reindent(String s, int level, StringBuilder sb) {
        for(String line: Splitter.on('\n').split(s)) {
            for(int i = 0; i < level; ++i) {
                sb.append("    ");
            }
            sb.append(line).append("\n");
        }
    }

    /**
     * A namespace counts as empty only when its own buffer and every descendant buffer are empty,
     * so a namespace that was entered but never written to is not printed as an empty block.
     */
    private boolean isNamespaceEmpty(NamespaceEmitter ns) {
        return ns.definitionsBuffer.length() == 0 && ns.children.values().stream().allMatch(this::isNamespaceEmpty);
    }

    private void writeNamespaceRecursive(NamespaceEmitter nsToWrite, StringBuilder sb, int level) {
        // Trimming drops the blank lines that definitions leave after themselves, so blocks close
        // without trailing gaps.
        String content = nsToWrite.definitionsBuffer.toString().trim();


        reindent(content, level, sb);

        for(Map.Entry<String, NamespaceEmitter> entry : nsToWrite.children.entrySet()) {
            // Children that hold nothing are skipped, but a child whose only text is in a
            // descendant is still wrapped, and its own empty content prints as one whitespace
            // line.
            if(!isNamespaceEmpty(entry.getValue())) {
                sb.append("\n");
                reindent("export namespace " + entry.getKey() + " {", level, sb);
                writeNamespaceRecursive(entry.getValue(), sb, level + 1);
                reindent("}", level, sb);
            }
        }
    }

    /**
     * Only interfaces and enums defined in another file produce statements; every other kind
     * returns an empty list.
     */
    private List<String> synthesizeImportOrExportStatements(MappedType mt, String importOrExport) {
        List<String> out = new ArrayList<>();

        if(mt.tsType == MappedType.TSType.INTERFACE || mt.tsType == MappedType.TSType.ENUM) {
            if(tsDefinitionFileNameNoExt.equals(mt.tsDefinitionFileNoExt)) {
                return out;
            }
            // Local types get a path relative to this file's directory. A leading "/" makes both
            // paths absolute, so a top-level file such as "index" still has a parent; e.g. "a/b"
            // importing "a/c/d" gives parent "/a", then "c/d", then "./c/d". Foreign types use
            // their mapping's prefix joined with their file path instead.
            String from;
            if (mt.foreignMapping == null) {
                // Normal import
                from = "./" + new File("/" + tsDefinitionFileNameNoExt).getParentFile().toPath()
                        .relativize(new File("/" + mt.tsDefinitionFileNoExt).toPath());
            } else {
                // The type is foreign, use a fixed prefix
                from = RelFile.fromPath(mt.foreignMapping.importPathPrefix + "/" + mt.tsDefinitionFileNoExt).getFullPath();
            }
            if(mt.tsType == MappedType.TSType.ENUM) {
                // A namespaced type is reached through its outermost namespace, so only that first
                // name is imported.
                out.add(importOrExport + " { " + (mt.tsNamespaces.isEmpty() ? mt.tsName : mt.tsNamespaces.get(0)) + " } from '" + from + "';");
            }
            if (mt.tsType == MappedType.TSType.INTERFACE) {
                out.add(importOrExport + " { " + (mt.tsNamespaces.isEmpty() ? mt.tsName : mt.tsNamespaces.get(0)) + " } from '" + from + "';");
                // Interfaces are declared as "_Name" with "Name" as an alias, so both names are
                // imported; for namespaced types the two statements are identical and the set in
                // dedupImportsExports keeps one.
                out.add(importOrExport + " { " + (mt.tsNamespaces.isEmpty() ? "_" + mt.tsName : mt.tsNamespaces.get(0)) + " } from '" + from + "';");
            }
        }

        return out;
    }

    private Set<String> dedupImportsExports(Set<MappedType> importsOrExports, String importOrExport) {
        return importsOrExports.stream()
                // Filter types without a definition file and definitions from the same file
                .filter(mt -> mt.tsDefinitionFileNoExt != null && !mt.tsDefinitionFileNoExt.equals(tsDefinitionFileNameNoExt))
                .flatMap(mt -> synthesizeImportOrExportStatements(mt, importOrExport).stream())
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Imports are type-only, and exports are re-exports in "export { X } from '...'" form, as used
     * by the index file. Sorting makes the statement order independent of HashSet iteration.
     */
    public String generateCode() {
        Set<String> dedupedImportStatements = dedupImportsExports(imports, "import type");
        Set<String> dedupedExportStatements = dedupImportsExports(exports, "export");

        List<String> out = new ArrayList<>();
        out.addAll(dedupedImportStatements);
        out.addAll(dedupedExportStatements);
        Collections.sort(out);

        StringBuilder outputBuffer = new StringBuilder();

        for(String line : out) {
            outputBuffer.append(line).append("\n");
        }
        outputBuffer.append("\n");

        writeNamespaceRecursive(rootEmitter, outputBuffer, 0);

        // The final trim removes the leading blank line when a file has no statements, as well as
        // the trailing newlines.
        return outputBuffer.toString().trim();
    }

    /**
     * Looks up the child first, so several types in the same namespace share one buffer; a new
     * child is linked to its parent so leaveNamespace can return.
     */
    private void enterNamespace(String tsNamespace) {
        NamespaceEmitter nsEmitter = currentEmitter;
        currentEmitter = nsEmitter.children.get(tsNamespace);
        if(currentEmitter == null) {
            currentEmitter = new NamespaceEmitter();
            nsEmitter.children.put(tsNamespace, currentEmitter);
            currentEmitter.parent = nsEmitter;
        }
    }

    /**
     * Must be paired with enterNamespace; leaving from the root sets currentEmitter to null, and
     * the next write then throws.
     */
    private void leaveNamespace() {
        currentEmitter = currentEmitter.parent;
    }

    public void addExport(MappedType mt) {
        exports.add(mt);
    }

    public void addImport(MappedType mt) {
        imports.add(mt);
    }

    /**
     * Writes a TypeScript type expression into the current buffer and records imports for
     * interfaces, enums and a custom type's manual imports. forceReferenceTsInterface selects the
     * raw "_Name" interface over the "Name" alias; e.g. namespaces ["A","B"] and name "C" give
     * "A.B.C" or "A.B._C".
     */
    private void writeTypeReference(MappedType mt, boolean forceReferenceTsInterface) {
        if(mt.tsType == MappedType.TSType.INTERFACE) {
            String tsClassNameWithUnderscore = forceReferenceTsInterface ? "_" + mt.tsName : mt.tsName;
            if(mt.tsNamespaces.size() > 0) {
                write(String.join(".", mt.tsNamespaces));
                write(".");
                write(tsClassNameWithUnderscore);
            } else {
                write(tsClassNameWithUnderscore);
            }
            addImport(mt);
        } else if(mt.tsType == MappedType.TSType.ENUM) {
            if(mt.tsNamespaces.size() > 0) {
                write(String.join(".", mt.tsNamespaces));
                write(".");
                write(mt.tsName);
            } else {
                write(mt.tsName);
            }
            addImport(mt);
        } else if(mt.tsType == MappedType.TSType.STRING) {
            write("string");
        } else if(mt.tsType == MappedType.TSType.NUMBER) {
            write("number");
        } else if(mt.tsType == MappedType.TSType.LIST) {
            // Element type followed by "[]", e.g. a list of strings gives "string[]".
            writeTypeReference(mt.typeParameters.get(0), false);
            write("[]");
        } else if(mt.tsType == MappedType.TSType.MAP) {
            // A map becomes a mapped type; e.g. string keys and number values give "{ [key in
            // string]: number }".
            write("{ [key in ");
            writeTypeReference(mt.typeParameters.get(0), false);
            write("]: ");
            writeTypeReference(mt.typeParameters.get(1), false);
            write(" }");
        } else if(mt.tsType == MappedType.TSType.BOOLEAN) {
            write("boolean");
        } else if(mt.tsType == MappedType.TSType.ANY) {
            write("any");
        } else if(mt.tsType == MappedType.TSType.PARAMETRIZED_TYPE) {
            // Generic uses reference the raw "_Name" interface, because that is the declaration
            // that carries the type parameters; e.g. "_Box<string, number>".
            writeTypeReference(mt.rawJavaType, true);
            write("<");
            boolean first = true;
            for(MappedType typeParameter : mt.typeParameters) {
                if(!first) {
                    write(", ");
                }
                writeTypeReference(typeParameter, false);
                first = false;
            }
            write(">");
        } else if(mt.tsType == MappedType.TSType.TYPE_VARIABLE) {
            write(mt.tsName);
        } else if(mt.tsType == MappedType.TSType.UNKNOWN) {
            write("unknown");
        } else if(mt.tsType == MappedType.TSType.CUSTOM) {
            write(mt.tsCustomType);
            for(MappedType toImport : mt.manualImports) {
                addImport(toImport);
            }
        } else {
            throw new RuntimeException("Unknown type " + mt.tsType);
        }
        // Interfaces and enums put their problem inside their own definition, so only other kinds
        // get the inline comment here.
        if(mt.problem != null && mt.tsType != MappedType.TSType.INTERFACE && mt.tsType != MappedType.TSType.ENUM) {
            write("/* ");
            write(mt.problem);
            write(" */");
        }
    }

    /**
     * Does nothing for kinds other than enum and interface. Enters the type's namespaces, writes
     * the definition and its extras, then leaves as many namespaces as it entered.
     */
    public void writeTypeDefinition(MappedType mt) {
        if(mt.tsType != MappedType.TSType.ENUM && mt.tsType != MappedType.TSType.INTERFACE) {
            return;
        }

        for(String tsNamespace : mt.tsNamespaces) {
            enterNamespace(tsNamespace);
        }

        if(mt.tsType == MappedType.TSType.INTERFACE) {
            write("/** \n");
            write(" * Translated from ");
            write(mt.javaType.toString());
            write("\n");
            write(" * Via: ");
            write(mt.explainTranslation());
            write("\n */\n");
            write("export interface ");
            write("_");
            write(mt.tsName);
            if(!mt.typeParameters.isEmpty()) {
                write("<");
                //noinspection ConstantConditions
                write(mt.typeParameters.stream().map(p -> p.tsName + " = any").collect(Collectors.joining(", ")));
                write(">");
            }
            boolean extended = false;
            // rawSuperclass only decides whether extending is possible; the reference is written
            // from superclass, so the supertype's type arguments are kept.
            if(mt.rawSuperclass != null) {
                write(" extends ");
                extended = true;
                if(mt.rawSuperclass.tsType == MappedType.TSType.INTERFACE) {
                    writeTypeReference(mt.superclass, true);
                } else {
                    write("Object /* Unable to extend " + mt.rawSuperclass.javaType + " */");
                }
            }
            if(!mt.implementedInterfaces.isEmpty()) {
                for(int i = 0; i < mt.implementedInterfaces.size(); ++i) {
                    if(extended) { // Also separate multiple extends with a comma in Typescript
                        write(", ");
                    } else {
                        write(" extends ");
                        extended = true;
                    }
                    writeTypeReference(mt.implementedInterfaces.get(i), true);
                }
            }
            write(" {\n");
            if(mt.problem != null) {
                write("    ");
                write("// " + mt.problem + "\n");
            }
            // The discriminator property gets this type's PolyJSON value serialized as JSON, which
            // acts as a literal type in the interface.
            if(mt.polyJsonMeta != null && mt.polyJsonType != null &&
                (mt.typeFields == null || mt.typeFields.stream().noneMatch(f -> f.name.equals(mt.polyJsonMeta.getTypeProperty()))
            )) {
                // Only add the PolyJSON type property if no declared field already has that name
                write("    ");
                write(mt.polyJsonMeta.getTypeProperty());
                write(": ");
                write(JSON.gson().toJson(mt.polyJsonType));
                write(";\n");
            }
            if(mt.typeFields != null) {
                for(MappedType.MappedField mf : mt.typeFields) {
                    write("    ");
                    write(mf.name);
                    // Optional fields accept both a missing key and null, e.g. "name?: string |
                    // null;".
                    if(mf.optional) {
                        write("?");
                    }
                    write(": ");
                    writeTypeReference(mf.mt, false);
                    if(mf.optional) {
                        write(" | null");
                    }
                    write(";\n");
                }
            }
            write("}\n\n");
            // The alias becomes a union of every concrete type in the hierarchy, this type
            // included. This type is referenced as "_Name", since "Name" is the alias being
            // defined here. A single member is written inline, and several members each go on
            // their own "|" line.
            if(mt.generateUnion && !mt.subclasses.isEmpty()) {
                List<MappedType> concreteSubclasses = mt.listHierarchyRecursivelyIncludingSelf().stream().filter(t -> t.concrete).collect(Collectors.toList());
                write("/** ");
                write("List of all concrete subclasses of ");
                write(mt.javaType.getTypeName());
                write(" */\n");
                write("export type ");
                write(mt.tsName);
                write(" =");
                if(concreteSubclasses.size() == 1) {
                    write(" ");
                    writeTypeReference(concreteSubclasses.get(0), concreteSubclasses.get(0) == mt);
                } else {
                    for(MappedType subclass : concreteSubclasses) {
                        write("\n    | ");
                        writeTypeReference(subclass, subclass == mt);
                    }
                }
                write(";\n\n");
            } else {
                if (!mt.generateUnion && mt.hasJavaSubclasses) {
                    write("/**\n");
                    write("    ");
                    write("Translate from ");
                    write(mt.javaType.toString());
                    write("\n");
                    write("    ");
                    write("@deprecated Translation is incomplete: annotate it with UIModel to generate a union of all concrete subclasses\n");
                    write("*/\n");
                }
                //Type alias for single class
                write("export type ");
                write(mt.tsName);
                write(" = _");
                write(mt.tsName);
                write(";\n\n");
            }

            // A PolyJSON base type with no value of its own gets a const tuple of its subclasses'
            // values inside a namespace named after it; the trailing ", " before "]" is valid
            // TypeScript.
            if (mt.polyJsonSubclasses != null && !mt.polyJsonSubclasses.isEmpty() && mt.polyJsonType == null) {
                enterNamespace(mt.tsName);

                write("/** Types of ");
                write(mt.javaType.toString());
                write(" in PolyJSON mappings */\n");
                write("export const ");
                write(mt.polyJsonMeta.getTypeProperty());
                write(" = " + "[");

                for (MappedType polySubtype : mt.polyJsonSubclasses) {
                    write(JSON.gson().toJson(polySubtype.polyJsonType));
                    write(", ");
                }
                write("] as const;\n\n");

                leaveNamespace();
            }

            // Writes guards inside the type's namespace. A type in the hierarchy with its own
            // value gets an equality test on the discriminator. A type without one gets an
            // includes test over its PolyJSON subclasses' values. The property name is JSON-quoted
            // so it is read with bracket access.
            if (mt.hasPolyJsonAnnotation) {
                // Generate type guards for the interface
                enterNamespace(mt.tsName);
                // TreeSet removes interfaces implemented by several subtypes and gives a stable
                // order.
                TreeSet<MappedType> collectedInterfaces = new TreeSet<>();
                for (MappedType subtype : mt.listHierarchyRecursivelyIncludingSelf()) {
                    collectedInterfaces.addAll(subtype.implementedInterfaces);
                    if (subtype.polyJsonType == null) {
                        // Subtype without its own PolyJSON type: match any of its PolyJSON subclasses
                        write("export function is");
                        write(subtype.tsName);
                        write("(obj: ");
                        writeTypeReference(mt, false);
                        write("): obj is ");

                        writeTypeReference(subtype, false);
                        write(" { return [");
                        for (MappedType polySubtype : subtype.polyJsonSubclasses) {
                            write(JSON.gson().toJson(polySubtype.polyJsonType));
                            write(", ");
                        }
                        write("].includes(obj[");
                        write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                        write("]); }\n");
                    } else {
                        write("export function is");
                        write(subtype.tsName);
                        write("(obj: ");
                        writeTypeReference(mt, false);
                        write("): obj is ");
                        writeTypeReference(subtype, false);
                        write(" { return obj[");
                        write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                        write("] == ");
                        write(JSON.gson().toJson(subtype.polyJsonType));
                        write("; }\n");
                    }
                }
                for (MappedType collectedInterface : collectedInterfaces) {
                    List<MappedType> subtypes = new ArrayList<>();
                    for (MappedType candidateSubtype : collectedInterface.listHierarchyRecursivelyIncludingSelf()) {
                        // Only subtypes whose metadata object is the same one as this type's
                        // count, since only those share the discriminator being tested.
                        if (candidateSubtype.polyJsonType != null && candidateSubtype.polyJsonMeta == mt.polyJsonMeta) {
                            subtypes.add(candidateSubtype);
                        }
                    }
                    // An interface with no matching subtypes would give an always-false guard, so
                    // none is written.
                    if (subtypes.isEmpty()) continue;
                    write("export function is");
                    write(collectedInterface.tsName);
                    write("(obj: ");
                    writeTypeReference(mt, false);
                    write("): obj is ");
                    writeTypeReference(collectedInterface, false);
                    write(" & ");
                    writeTypeReference(mt, false);
                    write(" { return [");
                    for (MappedType candidateSubtype : subtypes) {
                        write(JSON.gson().toJson(candidateSubtype.polyJsonType));
                        write(", ");
                    }
                    write("].includes(obj[");
                    write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                    write("]); }\n");
                }
                write("\n");
                leaveNamespace();
            }
            // A concrete PolyJSON type exposes its own value as a const in its namespace, next to
            // any guards written there.
            if(mt.polyJsonType != null) {
                enterNamespace(mt.tsName);
                write("/** Type of ");
                write(mt.javaType.toString());
                write(" in PolyJSON mappings */\n");
                write("export const ");
                write(mt.polyJsonMeta.getTypeProperty());
                write(" = ");
                write(JSON.gson().toJson(mt.polyJsonType));
                write(";\n\n");
                leaveNamespace();
            }
        }

        if(mt.tsType == MappedType.TSType.ENUM) {
            write("/** \n");
            write(" * Translated from enum ");
            write(mt.javaType.getTypeName());
            write("\n");
            write(" * Via: ");
            write(mt.explainTranslation());
            write("\n */\n");
            write("export enum ");
            write(mt.tsName);
            write(" {\n");
            if(mt.problem != null) {
                write("    ");
                write("// " + mt.problem + "\n");
            }
            // Each member's value is written as JSON, so string values come out quoted and numbers
            // come out bare.
            for(MappedType.MappedEnumValue enumValue : mt.enumValues) {
                write("    ");
                write(enumValue.name);
                write(" = ");
                write(JSON.gson().toJson(enumValue.value));
                write(",\n");
            }
            write("}\n");
        }

        // Write-out ui data
        if (mt.uiDataFields != null) {
            enterNamespace(mt.tsName);

            for(MappedType.MappedField mf : mt.uiDataFields) {
                write("export const ");
                write(mf.name);
                write(": ");
                writeTypeReference(mf.mt, false);
                if(mf.optional) {
                    write(" | null");
                }
                write(" = ");
                write(mf.tsData);
                write(";\n\n");
            }
            leaveNamespace();
        }
        // Undoes the enterNamespace calls at the start, so the next definition starts from the
        // same buffer.
        for(int i = 0; i < mt.tsNamespaces.size(); ++i) {
            leaveNamespace();
        }
    }

    /**
     * Appends only to the current namespace buffer; nothing is indented or placed in the file
     * until generateCode.
     */
    private void write(String str) {
        currentEmitter.definitionsBuffer.append(str);
    }
}
