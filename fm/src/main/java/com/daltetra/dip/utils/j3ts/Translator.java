/*
 * Runs the whole Java to TypeScript translation. Configuration calls first register root mappings
 * (class directories or jars and their target TypeScript directories), foreign mappings read from
 * earlier runs' metadata, and custom type overrides. translateInto then scans entry classes, maps
 * all reachable types, and renders one TSFileEmitter per definition file plus an index into an
 * in-memory file system. Finally it writes only the files whose content changed.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Translator {
    private final List<ClassScanner.RootMapping> rootMappings = new ArrayList<>();
    private final List<MappedType.ForeignMapping> foreignMappings = new ArrayList<>();
    /**
     * Java classes whose TypeScript type is given verbatim and passed to TypeMapper.
     */
    private HashMap<Class<?>, String> customMappings = new HashMap<>();

    /**
     * Maps each entry class and its union; the returned list is everything the mapper holds
     * afterwards, which can be more than the entry points.
     */
    private static List<MappedType> exploreFromEntryPoints(TypeMapper typeMapper, List<Class<?>> entryPoints) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        for(Class<?> clazz : entryPoints) {
            typeMapper.mapTypeAndGenerateUnion(clazz);
        }
        List<MappedType> mappedTypes = typeMapper.getAllMappedTypes();
        System.out.println("[+] Translate types: " + sw + " (" + mappedTypes.size() + " types)");
        return mappedTypes;
    }

    private static void syncChangesToDisk(InMemoryFS tsFiles, File outDir) throws IOException {
        Stopwatch sw = Stopwatch.createStarted();
        // mkdirs returns false both when creation fails and when the directory already exists, so
        // isDirectory tells the two apart.
        if (!outDir.mkdirs() && !outDir.isDirectory()) {
            throw new IOException("Cannot create output directory: " + outDir);
        }
        ReadWriteFS outFs = new NativeFS(outDir, true, true,
                false, FileContentFactory.DEFAULT);
        // Files whose hash matches what is already on disk are skipped, so unchanged outputs are
        // left untouched.
        FSUtils.CopyStats stats = FSUtils.newRecursiveSync().parallelism(8)
                .overwriteMode(FSUtils.OverwriteMode.SKIP_UNLESS_HASH_CHANGED)
                .from(tsFiles).to(outFs).run();
        System.out.println("[+] Sync files on disk: " + sw + " (" + stats.nbFilesCopied + " written, " + stats.nbFilesSkipped + " unchanged)");
    }

    public void addRootMapping(File inputDirectoryOrJar, String targetTypeScriptDirectory) {
        rootMappings.add(new ClassScanner.RootMapping(inputDirectoryOrJar, targetTypeScriptDirectory));
    }

    /**
     * Reads the metadata file that generateTSFiles writes when metadata generation is on, keys its
     * entries by Java type, and keeps the import prefix that synthesizeImportOrExportStatements
     * puts before foreign files.
     */
    public void addForeignMapping(File sourceDirectory, String importPathPrefix) throws IOException {
        File metadataFile = new File(sourceDirectory, "j3ts-generated-metadata.json");
        MetadataFile parsed = JSON.parseFile(metadataFile, MetadataFile.class);
        MappedType.ForeignMapping foreignMapping = new MappedType.ForeignMapping();
        foreignMapping.sourceDirectory = sourceDirectory;
        foreignMapping.javaToTs = new HashMap<>();
        for(MappedType.PersistedTypeMeta meta : parsed.mappings) {
            foreignMapping.javaToTs.put(meta.javaType, meta);
        }
        foreignMapping.importPathPrefix = new File(importPathPrefix);
        foreignMappings.add(foreignMapping);
    }

    public void addCustomMapping(Class<?> clazz, String tsCustomType) {
        customMappings.put(clazz, tsCustomType);
    }

    public void translateInto(File outputDirectory, boolean shouldGenerateMetadata) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        for(ClassScanner.RootMapping rootMapping : rootMappings) {
            System.out.println("[+] Root mapping");
            System.out.println("[+]   - Scan from: " + rootMapping.directoryOrJarName);
            System.out.println("[+]   - Output in: " + (new File(outputDirectory, rootMapping.targetTypeScriptDirectory.toString()) + ""));
        }
        for(MappedType.ForeignMapping foreignMapping: foreignMappings) {
            System.out.println("[+] Re-use already translated types");
            System.out.println("[+]   - From directory: " + foreignMapping.sourceDirectory);
            System.out.println("[+]   - TS import path: " + foreignMapping.importPathPrefix);
        }
        System.out.println("[+] Output directory: " + outputDirectory.getAbsolutePath());

        // Fixed order: scan entry points, map types, render files in memory, then sync to disk;
        // the disk is not touched if an earlier step throws.
        ClassScanner classScanner = new ClassScanner(rootMappings);
        List<Class<?>> entryPoints = classScanner.scanEntryPoints();
        TypeMapper typeMapper = new TypeMapper(classScanner, foreignMappings, customMappings);
        List<MappedType> exploredTypes = exploreFromEntryPoints(typeMapper, entryPoints);
        InMemoryFS tsFiles = generateTSFiles(exploredTypes, shouldGenerateMetadata);
        syncChangesToDisk(tsFiles, outputDirectory);
        System.out.println("[+] Done! Total time: " + sw);
    }

    private MetadataFile generateMetadata(List<MappedType> mappedTypes) {
        MetadataFile metadata = new MetadataFile();
        for(MappedType mt : mappedTypes) {
            // Only types defined locally in a file are persisted, the same filter generateTSFiles
            // uses. Sorting by Java type keeps the JSON stable across runs.
            if(mt.tsDefinitionFileNoExt != null && mt.foreignMapping == null) {
                metadata.mappings.add(mt.getPersistedTypeMeta());
            }
        }
        metadata.mappings.sort(Comparator.comparing(o -> o.javaType));
        return metadata;
    }

    private InMemoryFS generateTSFiles(List<MappedType> mappedTypes, boolean shouldGenerateMetadata) throws IOException {
        Stopwatch sw = Stopwatch.createStarted();

        // TreeMap keyed by file gives one emitter per file. The index emitter is registered up
        // front, so index.ts is written even when nothing is exported, and a type whose file is
        // "index" shares it.
        Map<RelFile, TSFileEmitter> tsFiles = new TreeMap<>();
        TSFileEmitter indexFile = new TSFileEmitter(new RelFile("index"));
        tsFiles.put(indexFile.tsDefinitionFileNameNoExt, indexFile);

        for(MappedType mt : mappedTypes) {
            if(mt.tsDefinitionFileNoExt != null && mt.foreignMapping == null) {
                TSFileEmitter tsFileEmitter = tsFiles.get(mt.tsDefinitionFileNoExt);
                if(tsFileEmitter == null) {
                    tsFileEmitter = new TSFileEmitter(mt.tsDefinitionFileNoExt);
                    tsFiles.put(mt.tsDefinitionFileNoExt, tsFileEmitter);
                }
                // Types are grouped by file here, so all definitions reach their emitter before
                // any generateCode call below.
                tsFileEmitter.writeTypeDefinition(mt);
                if(mt.addToIndex) {
                    indexFile.addExport(mt);
                }
            }
        }

        InMemoryFS tmpFs = new InMemoryFS();
        for (TSFileEmitter tsf : tsFiles.values()) {
            tmpFs.writeStringUTF8(tsf.tsDefinitionFileNameNoExt + ".ts", tsf.generateCode());
        }

        if (shouldGenerateMetadata) {
            System.out.println("[+] Generate metadata");
            tmpFs.writeObjectUnsafeNoMkdir("j3ts-generated-metadata.json", generateMetadata(mappedTypes));
        } else {
            System.out.println("[+] Skip metadata generation");
        }

        // Total size in whole kilobytes, rounded down by integer division, for the log line only.
        long totalSizeOnDisk = FSUtils.calculateSize(tmpFs, RelFile.root()) / 1024;

        System.out.println("[+] Generate TS files: " + sw + " (" + totalSizeOnDisk + "kB)");

        return tmpFs;
    }

    /**
     * JSON shape shared by generateMetadata, which writes it, and addForeignMapping, which reads
     * it back.
     */
    private static class MetadataFile {
        List<MappedType.PersistedTypeMeta> mappings = new ArrayList<>();
    }
}
