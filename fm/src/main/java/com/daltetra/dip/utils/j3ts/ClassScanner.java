/*
 * Finds classes carrying the UIModel annotation, directly or through any superclass or interface,
 * by reading class files with Spring's ASM instead of loading every class. scanEntryPoints must
 * run first, because it fills scannedClasses and subclassesIndex, which the lookup methods read.
 * Classpath resources under the matching root mappings are parsed in parallel for name,
 * superclass, interfaces and annotation. The results are then indexed by parent name and the
 * annotation flag is pushed down that index. Finally the flagged classes are loaded without
 * initialization and returned sorted by name.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.asm.AnnotationVisitor;
import org.springframework.asm.ClassReader;
import org.springframework.asm.ClassVisitor;
import org.springframework.asm.Opcodes;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/** Find and scan classes with annotation UIModel */
public class ClassScanner {
    // Build the descriptor string
    private static final String UI_MODEL_DESCRIPTOR = "L" + UIModel.class.getName().replace(".", "/") + ";";

    /**
     * A URL to a directory that does not exist, handed back for roots outside every mapping so the
     * pattern search under them finds no class files.
     */
    private static final Resource FAKE_RESOURCE;

    static {
        try {
            FAKE_RESOURCE = new FileUrlResource(new File("fake_directory_that_does_not_exist").toURL());
        } catch (MalformedURLException e) {
            // A static initializer cannot throw a checked exception, so the URL error is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Order matters: each scanned class takes the first mapping whose name appears in its URL.
     */
    private final List<RootMapping> rootMappings;

    public ClassScanner(List<RootMapping> rootMappings) {
        this.rootMappings = rootMappings;
    }

    /**
     * Both maps stay null until scanEntryPoints runs and are replaced on every run.
     */
    private Map<String, List<ScannedClass>> subclassesIndex; // from parent class name to children
    private Map<String, ScannedClass> scannedClasses; // from class name

    /**
     * Returns null for a class the scan did not see, and also for one whose URL matched no
     * mapping.
     */
    public RootMapping getRootMappingForClass(Class<?> clazz) {
        ScannedClass scannedClass = scannedClasses.get(clazz.getName());
        if (scannedClass == null) {
            return null;
        }
        return scannedClass.root;
    }

    public boolean hasSubclasses(Class<?> clazz) {
        return !subclassesIndex.getOrDefault(clazz.getName(), Collections.emptyList()).isEmpty();
    }

    /**
     * Lists direct subclasses and implementers sorted by class name, dropping any that fail to
     * load.
     */
    public List<Class<?>> listSubclasses(Class<?> clazz) {
        return subclassesIndex.getOrDefault(clazz.getName(), Collections.emptyList()).stream()
                .map(ScannedClass::getOrLoadClass)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Recursion only descends into children not yet flagged, so each class is recursed into at
     * most once and cycles cannot loop; e.g. if A is annotated, B extends A and C extends B, B is
     * flagged and then C.
     */
    private void annotateSubRec(ScannedClass scannedClass, Map<String, List<ScannedClass>> subclassesIndex) {
        if (scannedClass.hasUIModelAnnotation) {
            List<ScannedClass> subclasses = subclassesIndex.get(scannedClass.className);
            if (subclasses != null) {
                for (ScannedClass subClass : subclasses) {
                    if (!subClass.hasUIModelAnnotation) {
                        subClass.hasUIModelAnnotation = true;
                        annotateSubRec(subClass, subclassesIndex);
                    }
                }
            }
        }
    }

    List<Class<?>> scanEntryPoints() throws IOException {
        Stopwatch sw = Stopwatch.createStarted();

        PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver() {

            @Override
            protected Resource resolveRootDirResource(Resource original) throws IOException {
                // If we have a path (rootMapping) that we need, go on
                for (RootMapping rootMapping : rootMappings) {
                    // Keeps a root only if it lies under one of the mapped directories or jars.
                    if (rootMapping.matchClass(original)) {
                        return original;
                    }
                }

                // Otherwise cut this branch
                return FAKE_RESOURCE;
            }
        };

        // classpath*: searches every classpath root, and the override above prunes the unmapped
        // ones.
        Resource[] resources = resourcePatternResolver.getResources("classpath*:**/*.class");

        // Parallel is workable here because each lambda writes only to its own ScannedClass and
        // only reads rootMappings.
        scannedClasses = Arrays.stream(resources)
                .parallel()
                .map(ExceptionUtils.checkedFunction(resource1 -> {
                    // Unreadable resources become null and are filtered out before collecting.
                    if (!resource1.isReadable())
                        return null;
                    ClassReader classReader = null;
                    try (InputStream is = resource1.getInputStream()) {
                        classReader = new ClassReader(IOUtils.toByteArray(is));
                    }
                    ScannedClass scannedClass = new ScannedClass();
                    scannedClass.resource = resource1;

                    // The skip flags leave only the class header and annotations to visit, which
                    // is all the scan needs.
                    classReader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean b) {
                            if (descriptor.equals(UI_MODEL_DESCRIPTOR)) {
                                scannedClass.hasUIModelAnnotation = true;
                            }
                            return super.visitAnnotation(descriptor, b);
                        }

                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            assert scannedClass.className == null : "Multiple classes in one file";
                            // Internal names use slashes; e.g. com/x/Foo becomes com.x.Foo, while
                            // nested classes keep their $ form.
                            scannedClass.className = name.replace("/", ".");
                            // ASM passes a null superName for java.lang.Object.
                            scannedClass.superClassName = superName == null ? null : superName.replace("/", ".");
                            scannedClass.interfaceNames = new String[interfaces.length];
                            for (int i = 0; i < interfaces.length; i++) {
                                scannedClass.interfaceNames[i] = interfaces[i].replace("/", ".");
                            }
                            super.visit(version, access, name, signature, superName, interfaces);
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

                    // Derived from the class name; e.g. com.x.Foo gives com/x/Foo.class.
                    scannedClass.classFileName = scannedClass.className.replace(".", "/") + ".class";
                    scannedClass.root = rootMappings.stream()
                            .filter(ExceptionUtils.checkedPredicate(rootMapping -> rootMapping.matchClass(resource1)))
                            .findFirst().orElse(null);
                    return scannedClass;
                }))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(sc -> sc.className, sc -> sc));

        // Now index subclasses and implementers by parent name

        subclassesIndex = new HashMap<>();
        for (ScannedClass scannedClass : scannedClasses.values()) {
            // Direct subclasses of Object are not indexed under Object, which would otherwise list
            // nearly every class.
            if (!Object.class.getName().equals(scannedClass.superClassName)) {
                List<ScannedClass> subClasses = subclassesIndex.computeIfAbsent(scannedClass.superClassName, k -> new ArrayList<>());
                subClasses.add(scannedClass);
            }
            for (String interfaceName : scannedClass.interfaceNames) {
                List<ScannedClass> subClasses = subclassesIndex.computeIfAbsent(interfaceName, k -> new ArrayList<>());
                subClasses.add(scannedClass);
            }
        }

        // Now make sure subclasses are sorted
        for (List<ScannedClass> subClasses : subclassesIndex.values()) {
            // Sorting gives a stable order, since the parallel collection order of the lists is
            // not fixed.
            subClasses.sort(Comparator.comparing(sc -> sc.className));
        }

        // Propagate the UIModel flag down the hierarchy
        for (ScannedClass scannedClass : scannedClasses.values()) {
            annotateSubRec(scannedClass, subclassesIndex);
        }

        // Class loading happens only for flagged classes.
        List<Class<?>> sortedEntryPoints = scannedClasses.values().parallelStream().filter(sc -> sc.hasUIModelAnnotation)
                .map(sc -> sc.getOrLoadClass())
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(Class::getName))
                .collect(Collectors.toList());
        System.out.println("[+] Scan classes: " + sw + " (" + scannedClasses.size() + " classes, "
                + sortedEntryPoints.size() + " entry points)");

        return sortedEntryPoints;
    }

    /**
     * Pairs a directory or jar of compiled classes with a relative TypeScript output directory.
     */
    static class RootMapping {
        public final String directoryOrJarName;
        public final RelFile targetTypeScriptDirectory;


        RootMapping(File inputDirectoryOrJar, String targetTypeScriptDirectory) {
            this.directoryOrJarName = inputDirectoryOrJar.toString();
            this.targetTypeScriptDirectory = RelFile.fromPath(targetTypeScriptDirectory);
        }

        /**
         * Plain substring test on the URL; e.g. a root /repo/out/production/dku-core matches
         * file:/repo/out/production/dku-core/com/x/Foo.class.
         */
        public boolean matchClass(Resource resource) throws IOException {
            // Works for both directories and jars
            return resource.getURL().toString().contains(directoryOrJarName);
        }
    }


    private static class ScannedClass {
        String[] interfaceNames;
        boolean hasUIModelAnnotation;
        String className;
        String superClassName;
        Resource resource;
        String classFileName;
        Class<?> clazz;
        RootMapping root;

        /**
         * Loads without running static initializers and caches the result; on failure it logs and
         * returns null, and clazz stays null so a later call tries again.
         */
        Class<?> getOrLoadClass() {
            if (clazz == null) {
                try {
                    clazz = Class.forName(className, false, ScannedClass.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    System.out.println("[!] Class not found: " + className + " (from " + resource + ")");
                }
            }
            return clazz;
        }
    }
}
