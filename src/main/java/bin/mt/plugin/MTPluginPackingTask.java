/*
 * A Gradle task that turns the release APK into a plugin archive and also writes copies for the
 * app's resources. It first writes pusher.conf naming the push target. It then builds a zip from
 * three parts: manifest.json from the extension's JSON with the minimum Android version filled in,
 * one classes.dex merged from the consecutive classesN.dex entries, and the remaining APK entries.
 * Signing files, native libs, the manifest, the resource table and the two pusher files are left
 * out. Finally the finished archive is copied byte for byte to pusher-install.mtp.
 */
package bin.mt.plugin;

import com.android.tools.smali.dexlib2.AccessFlags;
import com.android.tools.smali.dexlib2.Opcodes;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore;
import com.android.tools.smali.dexlib2.writer.pool.DexPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

public abstract class MTPluginPackingTask extends DefaultTask {

    /**
     * Minimum SDK taken from defaultConfig; it replaces the {minAndroidVersion} placeholder in the
     * manifest.
     */
    @Input
    public abstract Property<Integer> getMinAndroidVersion();
    
    @InputFile
    public abstract RegularFileProperty getReleaseApkFile();
    
    @OutputFile
    public abstract RegularFileProperty getOutputMtpFile();
    
    @OutputFile
    public abstract RegularFileProperty getOutputPackedMtpFile();
    
    @OutputFile
    public abstract RegularFileProperty getOutputPackedPusherConf();
    
    @TaskAction
    public void packageFiles() throws IOException {
        // Write pusher.conf file
        var conf = getProject().getExtensions().getByType(MTPluginConfig.class);
        try (var os = new FileOutputStream(getOutputPackedPusherConf().get().getAsFile())) {
            // No newline follows the value, so the file holds exactly one key=value line.
            os.write(("mtPackageName=" + conf.getPushTarget()).getBytes(StandardCharsets.UTF_8));
        }
        
        // Create the zip file
        File zipFile = getOutputMtpFile().get().getAsFile();
        // The mkdirs result is ignored; if the folder can't be created, opening the output stream
        // fails instead.
        zipFile.getParentFile().mkdirs();
        // One ZipParameters object is reused for every entry, with only the entry name changed
        // before each putNextEntry.
        ZipParameters zp = new ZipParameters();
        zp.setCompressionMethod(CompressionMethod.DEFLATE);
        zp.setCompressionLevel(CompressionLevel.ULTRA);
        
        try (var zip = new ZipFile(getReleaseApkFile().get().getAsFile());
             var out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Write manifest
            zp.setFileNameInZip("manifest.json");
            out.putNextEntry(zp);
            // Every occurrence of the placeholder is replaced; with minSdk 21, {minAndroidVersion}
            // becomes 21.
            out.write(conf.toJson().replace("{minAndroidVersion}", getMinAndroidVersion().get().toString())
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // Filter and write other files
            List<FileHeader> others = new ArrayList<>();
            List<FileHeader> dexList = new ArrayList<>();
            Map<String, FileHeader> dexByName = new HashMap<>();
            for (var f: zip.getFileHeaders()) {
                var name = f.getFileName();
                // pusher.conf and pusher-install.mtp are skipped because the main source set
                // includes this task's output folder, so an earlier run's files could be inside
                // the APK.
                if (name.startsWith("META-INF/") || name.startsWith("lib/") 
                        || name.equals("AndroidManifest.xml") || name.equals("resources.arsc")
                        || name.equals("pusher.conf") || name.equals("pusher-install.mtp")) continue;
                // Dex entries are held by name so they can be taken back out in numeric order.
                if (name.startsWith("classes") && name.endsWith(".dex")) {
                    dexByName.put(name, f);
                    continue;
                }
                others.add(f);
            }
            // Sort dex files
            if (!dexByName.containsKey("classes.dex")) {
                throw new IOException("classes.dex not found");
            }
            // Walks classes.dex, classes2.dex, classes3.dex and so on, stopping at the first
            // missing number; with classes, classes2 and classes4 present, only the first two are
            // merged and classes4.dex stays in the map.
            for (var i = 1; ; i++) {
                var s = i == 1 ? "classes.dex" : "classes" + i + ".dex";
                var dex = dexByName.remove(s);
                if (dex == null) break;
                dexList.add(dex);
            }
            // Dex files outside the consecutive sequence are copied as ordinary entries
            others.addAll(dexByName.values());
            // Merge the dex files into a single classes.dex
            zp.setFileNameInZip("classes.dex");
            out.putNextEntry(zp);
            // Kept classes from every dex in the sequence go into this one pool using API 21
            // opcodes, so the merged dex is written once below.
            DexPool dp = new DexPool(Opcodes.forApi(21));
            for (var f: dexList) {
                // The PusherActivity and empty R classes are left out
                var in = new BufferedInputStream(zip.getInputStream(f));
                // The dex is read into memory, which is why the stream can be closed straight
                // after.
                var dexFile = DexBackedDexFile.fromInputStream(null, in);
                in.close();
                for (var cls: dexFile.getClasses())  {
                    var type = cls.getType();
                    if (type.equals("Lbin/mt/plugin/push/PusherActivity;")) continue;
                    // A class named R is dropped only when it is a public final Object subclass
                    // with no interfaces, no fields, no virtual methods and exactly one direct
                    // method; an R that holds resource ids is kept.
                    if (type.endsWith("/R;")) {
                        var accessFlags = cls.getAccessFlags();
                        if (AccessFlags.PUBLIC.isSet(accessFlags) && AccessFlags.FINAL.isSet(accessFlags) &&
                            "Ljava/lang/Object;".equals(cls.getSuperclass()) && cls.getInterfaces().isEmpty() &&
                            isEmpty(cls.getInstanceFields()) && isEmpty(cls.getStaticFields()) &&
                            isEmpty(cls.getVirtualMethods()) && size(cls.getDirectMethods()) == 1) continue;
                    }
                    dp.internClass(cls);
                }
            }
            // The pool is serialised into memory, and that buffer becomes the body of the
            // classes.dex entry.
            var store = new MemoryDataStore();
            dp.writeTo(store);
            out.write(store.getBuffer(), 0, store.getSize());
            out.closeEntry();
            // Write other files
            for (var f: others) {
                zp.setFileNameInZip(f.getFileName());
                out.putNextEntry(zp);
                try (var in = zip.getInputStream(f)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
        // The copy starts only after the try block has closed the zip stream, so the file it reads
        // is a complete archive.
        try (var in = new FileInputStream(zipFile);
             var out = new FileOutputStream(getOutputPackedMtpFile().get().getAsFile())) {
            copy(in, out);
        }
    }
    
    /**
     * Checks for at least one element without iterating the rest.
     */
    private static boolean isEmpty(Iterable<?> iterable) {
        return !iterable.iterator().hasNext();
    }
    
    /**
     * Counts by full iteration; used to require exactly one direct method.
     */
    public static int size(Iterable<?> iterable) {
        int sz = 0;
        for (Object o : iterable) sz++;
        return sz;
    }
    
    /**
     * Copies in 1 KB chunks until end of stream and closes neither stream, so the caller can keep
     * writing further zip entries to the same output.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buff = new byte[1024];
        int len;
        while ((len = is.read(buff)) != -1) {
            os.write(buff, 0, len);
        }
    }
}
