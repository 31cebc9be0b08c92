/*
 * Calls the ReWriter facade from outside the plug-in and prints each result. agentmain gets the
 * working directory and an exclude option first. isInstrumentable is then asked about a plain
 * class, a class under the exclude prefix and a framework class. The nested Fetch class's bytes
 * are rewritten and checked for the replacement owner, and a visitor is built from an empty
 * configuration.
 */
import com.fentalix.ReWriter;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the ReWriter facade as another program would. Run with the built jar on the class path.
 */
public class ReWriterExample {

    /** Opens a connection: the bundled type map replaces this call site. */
    public static class Fetch {
        public Object open(URL url) throws Exception {
            return url.openConnection();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put(ReWriter.COMPILE_EXCLUDE, new String[]{"bitmap", "packages:com/example/skip"});
        ReWriter.agentmain(System.getProperty("user.dir"), options);

        String[] excludes = {"com.example.skip"};
        System.out.println("isInstrumentable(com.example.Main): " + ReWriter.isInstrumentable("com.example.Main", excludes));
        System.out.println("isInstrumentable(com.example.skip.Main): " + ReWriter.isInstrumentable("com.example.skip.Main", excludes));
        System.out.println("isInstrumentable(android.app.Activity): " + ReWriter.isInstrumentable("android.app.Activity", excludes));

        // The resource name is resolved against the class's package, which is the unnamed package
        // here, so it names the class file at the class-path root.
        InputStream in = ReWriterExample.class.getResourceAsStream("ReWriterExample$Fetch.class");
        byte[] rewritten = ReWriter.visitClassBytes(in);
        System.out.println("visitClassBytes: openConnection replaced: " + calls(rewritten, "URLConnectionOpen"));

        Map<String, Object> logConfig = new HashMap<String, Object>();
        Object visitor = ReWriter.createVisitor(logConfig);
        System.out.println("createVisitor: " + visitor.getClass().getName());
    }

    /**
     * ISO-8859-1 maps every byte to one char, so a name in the constant pool appears as a plain
     * substring. This finds the text anywhere in the class, not only at a call site.
     */
    private static boolean calls(byte[] classBytes, String owner) {
        return new String(classBytes, java.nio.charset.StandardCharsets.ISO_8859_1).contains(owner);
    }
}
