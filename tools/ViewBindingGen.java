// Generates the ViewBinding classes (<pkg>.databinding.*) from res/layout with the Android build's own
// generator (androidx.databinding:databinding-compiler-common), as the Android Gradle plugin would.
// Usage: java -cp <compiler-common class path> ViewBindingGen.java <package> <res dir> <work dir> <out dir>
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Turns layout resources into binding source files in two passes that share the work directory:
 * the processor parses the layouts and writes layout info into work/info, then BaseDataBinder
 * reads that directory back and generates classes. Both passes emit through one writer that maps
 * class names to files under the output directory, so the info must be written before the binder
 * runs.
 */
public class ViewBindingGen {
    public static void main(String[] args) throws Exception {
        String pkg = args[0];
        File res = new File(args[1]).getAbsoluteFile(), work = new File(args[2]).getAbsoluteFile();
        File out = new File(args[3]).getAbsoluteFile();
        JavaFileWriter writer = new JavaFileWriter() {
            @Override public void writeToFile(String name, String contents) {
                // A dotted class name becomes a path, e.g. com.x.databinding.MainBinding maps to
                // out/com/x/databinding/MainBinding.java.
                File f = new File(out, name.replace('.', '/') + ".java");
                try {
                    f.getParentFile().mkdirs();
                    // The override cannot throw a checked exception, so write failures are
                    // rethrown unchecked.
                    Files.writeString(f.toPath(), contents);
                } catch (IOException e) { throw new RuntimeException(e); }
            }
            @Override public void deleteFile(String name) { new File(out, name.replace('.', '/') + ".java").delete(); }
        };
        File info = new File(work, "info"), log = new File(work, "log");
        log.mkdirs();
        // The lambda returns its argument unchanged.
        LayoutXmlProcessor processor = new LayoutXmlProcessor(pkg, writer, f -> f, true);
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, res, new File(work, "stripped-res")), true, false);
        processor.writeLayoutInfoFiles(info);
        LayoutInfoInput.Args a = new LayoutInfoInput.Args(List.of(), List.of(), info, List.of(), new File(work, "artifacts"),
                log, pkg, false, new File(work, "v1"), true, true, false);
        // The lambda answers every lookup with the given package.
        new BaseDataBinder(new LayoutInfoInput(a), (x, y) -> pkg).generateAll(writer);
    }
}
