/*
 * Builds the instrumentation rules from a type-map properties file and exposes them through a
 * lazily created singleton. reload() filters the entries through feature flags held in static
 * MyPremain fields, then indexes WRAP_METHOD: entries by method key and REPLACE_CALL_SITE: entries
 * into lists of replacement targets. init() sets those flags from a build option map or from a
 * properties file. The flags are read while reload() runs, and the constructor calls reload(), so
 * init() has to run before the first getInstance() for its settings to take effect. The class also
 * carries small stream-copy and Gson JSON parsing helpers.
 */
package com.rennoria.compile;

import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.rennoria.compile.util.Logger2;
import com.rennoria.compile.util.SystemErrLog;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class CompileContext {

    // configuration
    private Map replaceCallSites;

    /**
     * Maps "owner.name" + descriptor to the target ClassMethodRef; reload() rebuilds this map and
     * swaps it in whole.
     */
    private Map wrapMethods;

    /**
     * Created on the first getInstance() call. Because the constructor loads the type map, every
     * later rule change needs an explicit reload().
     */
    private static CompileContext instance;

    /**
     * Static, but assigned in the constructor, so it is null until the singleton exists.
     */
    private static Logger2 logger;

    public static CompileContext getInstance() {
        if (CompileContext.instance == null) {
            CompileContext.instance = new CompileContext();
        }
        return CompileContext.instance;
    }

    /**
     * Rebuilds both lookup maps from a fresh read of the type map. For a WRAP_METHOD: entry, the
     * part after the prefix is parsed, and its class, name and descriptor are joined as the key.
     * For example, class "a/B", method "m" and descriptor "()V" give "a/B.m()V". The value is
     * parsed as the target. If two entries produce the same key, the one iterated last wins.
     */
    final void reload() {
        Map sources = loadTypeMap(logger);
        HashMap wrapMethods = new HashMap();
        Iterator i = sources.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            if(isExclude(e)){
                continue;
            }
            if (((String)e.getKey()).startsWith("WRAP_METHOD:")) {
                ClassMethodRef wrapMethod = ClassMethodRef.parse(((String)e.getKey()).substring("WRAP_METHOD:".length()));
                String lookupKey = wrapMethod.getClassName() + "." + wrapMethod.getMethodName() + wrapMethod.getMethodDesc();
                ClassMethodRef target = ClassMethodRef.parse((String)e.getValue());
                wrapMethods.put(lookupKey,target);
            }
        }

        // Both fields are replaced only after the new maps are fully built, so a failure while
        // parsing leaves the previous rules in place.
        this.wrapMethods = wrapMethods;
        this.replaceCallSites = loadReplaceCallSites(sources);
        logger.info("config update");
    }

    private CompileContext() {

        // The logger must be set before reload(), because reload() logs through it.
        logger = new SystemErrLog(new HashMap());

        this.reload();
    }

    /**
     * Groups REPLACE_CALL_SITE: entries into lists keyed by method. A key without "." applies to
     * any owner, and a key with "." applies to one class. Several entries with the same key all
     * collect into one list.
     */
    private static Map loadReplaceCallSites(Map sources) {
        HashMap replaceCallSites = new HashMap();
        Iterator i = sources.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            if(isExclude(e) || !((String)e.getKey()).startsWith("REPLACE_CALL_SITE:")){
                continue;
            }

            String key = ((String)e.getKey()).substring("REPLACE_CALL_SITE:".length());
            // In this branch the key is "name(desc)". For example, "open(Ljava/lang/String;)V" is
            // stored as "open:(Ljava/lang/String;)V". A key without "(" makes indexOf return -1,
            // and substring then throws StringIndexOutOfBoundsException.
            if (!key.contains(".")) {
                int pos = key.indexOf("(");
                String methodName = key.substring(0, pos);
                String desc = key.substring(pos);
                methodName = MessageFormat.format("{0}:{1}", methodName, desc);
                ClassMethodRef ref = ClassMethodRef.parse((String)e.getValue());
                ArrayList list = (ArrayList)replaceCallSites.get(methodName);
                if (list == null) {
                    list = new ArrayList();
                    replaceCallSites.put(methodName, list);
                }

                list.add(ref);
            } else {
                ClassMethodRef methodClass = ClassMethodRef.parse(key);
                ClassMethodRef ref = ClassMethodRef.parse((String)e.getValue());
                // Normalised to "owner.name:desc", the same form getCallSites() builds for
                // class-specific lookups.
                key = MessageFormat.format("{0}.{1}:{2}", methodClass.getClassName(), methodClass.getMethodName(), methodClass.getMethodDesc());
                ArrayList list = (ArrayList)replaceCallSites.get(key);
                if (list == null) {
                    list = new ArrayList();
                    replaceCallSites.put(key, list);
                }

                list.add(ref);
            }
        }

        return replaceCallSites;
    }

    /**
     * Skips an entry when its feature flag is off and the lowercased key contains the feature's
     * marker text. For webview and http/client the value is checked too.
     */
    private static boolean isExclude(Map.Entry e){
        //判断json 在excludeList定义时是否需要插桩，且是否定义开启
        if(!MyPremain.jsonEnabled && ((String) e.getKey()).toLowerCase().contains("json".toLowerCase())){
            return true;
        }
        //判断bitmap 在excludeList定义时是否需要插桩，且是否定义开启
        if(!MyPremain.bitmapEnabled && ((String) e.getKey()).toLowerCase().contains("bitmap".toLowerCase())){
            return true;
        }
        //判断sqlite 在excludeList定义时是否需要插桩，且是否定义开启
        if(!MyPremain.sqliteEnabled && ((String) e.getKey()).toLowerCase().contains("sqlite".toLowerCase())){
            return true;
        }
        //判断webview 在excludeList定义时是否需要插桩，且是否定义开启
        //是否进行了K-V的过滤，K和V只要其一包含指定类就不插桩
        if(!MyPremain.webViewEnabled && (((String) e.getKey()).toLowerCase().contains("webview".toLowerCase()) || ((String) e.getValue()).toLowerCase().contains("webview".toLowerCase()))){
            return true;
        }

        //判断urlConnection 在excludeList定义时是否需要插桩，且是否定义开启
        //排除okhttp插桩，当字符串包含“okhttp”，不属于urlconnection插件范围，不按此条排除
        if(!MyPremain.urlConnectionEnabled && !((String) e.getKey()).toLowerCase().contains("okhttp".toLowerCase())
                && ((String) e.getKey()).toLowerCase().contains("urlconnection".toLowerCase())){
            return true;
        }
        //判断http/client 在excludeList定义时是否需要插桩，且是否定义开启
        if(!MyPremain.httpClientEnabled && ((String) e.getKey()).toLowerCase().contains("http/client".toLowerCase()) |
                ((String) e.getValue()).toLowerCase().contains("http/client".toLowerCase())){
            return true;
        }
        //判断okhttp 在excludeList定义时是否需要插桩，且是否定义开启
        if(!MyPremain.okHttpEnabled && ((String) e.getKey()).toLowerCase().contains("okhttp".toLowerCase())){

            return true;
        }
        //判断retrofit2 在excludeList定义时是否需要插桩，且是否定义开启
        if(!MyPremain.retrofitEnabled && ((String) e.getKey()).toLowerCase().contains("retrofit2".toLowerCase())){
            return true;
        }
        return false;
    }

    /**
     * Prefers type_map.properties in the agent's directory and falls back to the copy bundled as a
     * classpath resource. The bundled resource must exist even when the external file is present,
     * because its absence ends the JVM before the file is opened. Any read failure also calls
     * System.exit(1). Errors on close are ignored.
     */
    private static Map loadTypeMap(Logger2 defaultLogger) {
        Properties typeMap = new Properties();

        File configFile=new File(MyPremain.getJavaAgentPath()+"/type_map.properties");
        URL typeMapFile = MyPremain.class.getResource("/type_map.properties");

        if (typeMapFile == null) {
            defaultLogger.error("Unable to find the type map");
            System.exit(1);
        }

        InputStream in=null;
        try {
            if(configFile.exists()){
                in=new BufferedInputStream(new FileInputStream(configFile));
                System.out.println("Get "+configFile.getAbsolutePath());
            }else{
                in = typeMapFile.openStream();
            }
            typeMap.load(in);
        } catch (Throwable t) {
            defaultLogger.error("Unable to read the type map", t);
            System.exit(1);
        }finally {
            if(in!=null) {
                try {
                    in.close();
                }catch (IOException e){

                }
            }

        }

        return typeMap;
    }

    /**
     * Builds the same "owner.name" + descriptor key as reload() and returns null when no wrap rule
     * matches.
     */
    public final ClassMethodRef findWrapMethod(ClassMethodRef methodRef) {
        String method = methodRef.getClassName() + "." + methodRef.getMethodName() + methodRef.getMethodDesc();
        return (ClassMethodRef)wrapMethods.get(method);
    }

    /**
     * Returns a new list on each call: first the owner-independent targets under "name:desc", then
     * those under "owner.name:desc". The caller can change the result without touching the stored
     * lists. For example, a call to "a/B", "open", "()V" collects the entries for "open:()V" and
     * then those for "a/B.open:()V".
     */
    public final ArrayList getCallSites(String className, String methodName, String methodDesc) {
        ArrayList callSites = new ArrayList();
        String methodSign = MessageFormat.format("{0}:{1}", methodName, methodDesc);
        ArrayList sites = (ArrayList)this.replaceCallSites.get(methodSign);
        if (sites != null) {
            callSites.addAll(sites);
        }

        methodSign = MessageFormat.format("{0}.{1}:{2}", className, methodName, methodDesc);
        sites = (ArrayList)this.replaceCallSites.get(methodSign);
        if (sites != null) {
            callSites.addAll(sites);
        }

        return callSites;
    }

    /**
     * Every call first restores all flags to true and both lists to null, so settings from an
     * earlier call do not carry over. A COMPILE_EXCLUDE array takes precedence over
     * COMPILE_EXCLUDE_FILE_PATH. If either key is present the method returns without looking at
     * the default file. Every error raised on those paths leaves as IllegalAccessError.
     */
    public static void init(Map map, String configFileDir, String configFileName, Logger2 defaultLogger){
        try {
            MyPremain.webViewEnabled = true;
            MyPremain.urlConnectionEnabled = true;
            MyPremain.httpClientEnabled = true;
            MyPremain.okHttpEnabled = true;
            MyPremain.retrofitEnabled = true;
            MyPremain.activityEnabled = true;
            MyPremain.userActionEnabled = true;
            MyPremain.jsonEnabled = true;
            MyPremain.bitmapEnabled = true;
            MyPremain.sqliteEnabled = true;
            MyPremain.applicationEnabled = true;
            MyPremain.excludeList = null;
            MyPremain.whitelist = null;

            if(map!= null && map.get("COMPILE_EXCLUDE") != null){
                // The option must be a String[]; anything else fails the cast and is rethrown
                // below as IllegalAccessError.
                String[] t = (String[]) map.get("COMPILE_EXCLUDE");

                if(t != null){
                    defaultLogger.info("Exclude these at compile time.. " + Arrays.toString(t));
                    String packages = null;
                    String whitelist = null;
                    for(String s : t){
                        if(s != null && s.length() > 0){
                            // Known feature names need nothing here, since their flags are set
                            // after the loop. Note that "click" controls userActionEnabled.
                            if("webview".equals(s) || "urlconnection".equals(s)
                                    || "http/client".equals(s) || "okhttp".equals(s)
                                    || "retrofit2".equals(s) || "activity".equals(s)
                                    || "click".equals(s) || "json".equals(s)
                                    || "bitmap".equals(s) || "sqlite".equals(s)
                                    || "application".equals(s) ){
                                // 不处理
                            }else if(s.startsWith("packages:")){
                                // Null and empty entries are skipped. If more than one packages:
                                // or whitelist: entry is given, the last one wins.
                                packages = s;
                            }else if(s.startsWith("whitelist:")){
                                whitelist = s;
                            }else{
                                // Any other name aborts the whole option, so an unrecognised entry
                                // is never silently ignored.
                                throw new NoSuchFieldError(s + " not found!");
                            }
                        }
                    }

                    // Each flag is false only when its exact name appears. For example, {"okhttp",
                    // "packages:com/a;com/b"} turns off okHttpEnabled only and sets excludeList to
                    // ["com/a", "com/b"].
                    MyPremain.webViewEnabled = !Arrays.asList(t).contains("webview");
                    MyPremain.urlConnectionEnabled = !Arrays.asList(t).contains("urlconnection");
                    MyPremain.httpClientEnabled = !Arrays.asList(t).contains("http/client");
                    MyPremain.okHttpEnabled = !Arrays.asList(t).contains("okhttp");
                    MyPremain.retrofitEnabled = !Arrays.asList(t).contains("retrofit2");
                    MyPremain.activityEnabled = !Arrays.asList(t).contains("activity");
                    MyPremain.userActionEnabled = !Arrays.asList(t).contains("click");
                    MyPremain.jsonEnabled = !Arrays.asList(t).contains("json");
                    MyPremain.bitmapEnabled = !Arrays.asList(t).contains("bitmap");
                    MyPremain.sqliteEnabled = !Arrays.asList(t).contains("sqlite");
                    MyPremain.applicationEnabled = !Arrays.asList(t).contains("application");

                    if (packages != null) {
                        // The prefix contains no regex metacharacters, so replaceFirst removes it
                        // literally. split(";") drops trailing empty pieces, so "packages:com/a;"
                        // gives just ["com/a"].
                        MyPremain.excludeList = packages.replaceFirst("packages:", "").split(";");
                    } else {
                        MyPremain.excludeList = null;
                    }

                    if (whitelist != null) {
                        MyPremain.whitelist = whitelist.replaceFirst("whitelist:", "").split(";");
                    }else {
                        MyPremain.whitelist = null;
                    }

                    return;
                }
            } else if(map!= null && map.get("COMPILE_EXCLUDE_FILE_PATH") != null){
                // 使用配置文件
                String configFilePath = (String) map.get("COMPILE_EXCLUDE_FILE_PATH");

                if (configFilePath != null) {
                    File rennoriaProperties = new File(configFilePath);
                    // The path must name an existing regular file. The error thrown here is
                    // wrapped again by the catch below, so its message gains the "RennoRia parse
                    // config file:" prefix.
                    if (!rennoriaProperties.exists()
                            || !rennoriaProperties.isFile()) {
                        throw new IllegalAccessError(
                                "Config file open failed ! " + rennoriaProperties.getAbsolutePath()
                        );
                    }
                    defaultLogger.info("RennoRia find config file success: " + rennoriaProperties.getAbsolutePath());
                    // 加载配置文件
                    loadConfigFile(rennoriaProperties);
                    return;
                }
            }
        } catch (Throwable e) {
            // Wraps anything thrown above, including the NoSuchFieldError for unknown names and
            // errors from loadConfigFile(), with a common prefix.
            throw new IllegalAccessError(
                    "RennoRia parse config file: " + e.toString()
            );
        }
        // 查找默认配置文件，存在则加载
        if (configFileDir == null || "".equals(configFileDir)
                || configFileName == null || "".equals(configFileName)) {
            return;
        }

        File rennoriaProperties = new File(configFileDir, configFileName);
        defaultLogger.info("RennoRia find default file " + rennoriaProperties.getAbsolutePath());

        // 文件不存在直接返回
        if (!rennoriaProperties.exists()) {
            // A missing default file is not an error; the flags stay at the defaults set at the
            // top.
            return;
        }
        defaultLogger.info("File is exists ! " );

        loadConfigFile(rennoriaProperties);
    }

    /**
     * Sets every feature flag from the properties file. A missing key means true, and
     * Boolean.parseBoolean returns true only for "true" in any case, so any other value turns the
     * feature off. Both lists are reset to null unless their keys are present.
     */
    private static void loadConfigFile(File rennoriaProperties) {
        Properties rennoria = new Properties();
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(
                    rennoriaProperties
            ));
            rennoria.load(is);

            if (rennoria.containsKey("webview")) {
                MyPremain.webViewEnabled = Boolean.parseBoolean(rennoria.getProperty("webview"));
            }else {
                MyPremain.webViewEnabled = true;
            }

            if (rennoria.containsKey("json")) {
                MyPremain.jsonEnabled = Boolean.parseBoolean(rennoria.getProperty("json"));
            }else {
                MyPremain.jsonEnabled = true;
            }


            if (rennoria.containsKey("bitmap")) {
                MyPremain.bitmapEnabled = Boolean.parseBoolean(rennoria.getProperty("bitmap"));
            }else {
                MyPremain.bitmapEnabled = true;
            }

            if (rennoria.containsKey("sqlite")) {
                MyPremain.sqliteEnabled = Boolean.parseBoolean(rennoria.getProperty("sqlite"));
            }else {
                MyPremain.sqliteEnabled = true;
            }


            if (rennoria.containsKey("urlconnection")) {
                MyPremain.urlConnectionEnabled = Boolean.parseBoolean(rennoria.getProperty("urlconnection"));
            }else {
                MyPremain.urlConnectionEnabled = true;
            }

            if (rennoria.containsKey("http/client")) {
                MyPremain.httpClientEnabled = Boolean.parseBoolean(rennoria.getProperty("http/client"));
            }else {
                MyPremain.httpClientEnabled = true;
            }

            if (rennoria.containsKey("okhttp")) {
                MyPremain.okHttpEnabled = Boolean.parseBoolean(rennoria.getProperty("okhttp"));
            }else {
                MyPremain.okHttpEnabled = true;
            }

            if (rennoria.containsKey("retrofit2")) {
                MyPremain.retrofitEnabled = Boolean.parseBoolean(rennoria.getProperty("retrofit2"));
            }else {
                MyPremain.retrofitEnabled = true;
            }

            if (rennoria.containsKey("activity")) {
                MyPremain.activityEnabled = Boolean.parseBoolean(rennoria.getProperty("activity"));
            }else {
                MyPremain.activityEnabled = true;
            }

            if (rennoria.containsKey("click")) {
                MyPremain.userActionEnabled = Boolean.parseBoolean(rennoria.getProperty("click"));
            }else {
                MyPremain.userActionEnabled = true;
            }

            if (rennoria.containsKey("application")) {
                MyPremain.applicationEnabled = Boolean.parseBoolean(rennoria.getProperty("application"));
            }else {
                MyPremain.applicationEnabled = true;
            }

            // Properties treats an unescaped ':' as a key/value separator, so these keys match
            // only when the file writes them escaped, as in packages\:=com/a;com/b.
            if (rennoria.containsKey("packages:")) {
                String packages = rennoria.getProperty("packages:");
                if (packages != null) {
                    MyPremain.excludeList = packages.split(";");
                } else {
                    MyPremain.excludeList = null;
                }
            }else {
                MyPremain.excludeList = null;
            }

            if (rennoria.containsKey("whitelist:")) {
                String whitelist = rennoria.getProperty("whitelist:");
                if (whitelist != null) {
                    MyPremain.whitelist = whitelist.split(";");
                } else {
                    MyPremain.whitelist = null;
                }
            }else {
                MyPremain.whitelist = null;
            }

        } catch (Throwable ex) {
            throw new IllegalAccessError(
                    "RennoRia parse config file: " + ex.toString()
            );
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable u) {
                // A close failure is also turned into IllegalAccessError; thrown from finally, it
                // replaces any error already on its way out of the try block.
                throw new IllegalAccessError(
                        "RennoRia close config file: " + u.toString()
                );
            }
        }
    }

    /**
     * Copies until read() returns -1 through an 8192-byte buffer and returns the number of bytes
     * copied. Neither stream is closed here. The count is an int, so it wraps once more than
     * Integer.MAX_VALUE bytes are copied.
     */
    public static int copyStream(InputStream input, OutputStream output, int tmp, boolean closeStream) throws IOException {
        try {
            byte[] bytes = new byte[8192];
            int bytesCopied = 0;

            int length;
            while(-1 != (length = input.read(bytes))) {
                output.write(bytes, 0, length);
                bytesCopied += length;
            }

            return bytesCopied;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Rejects content left after the first value unless the value is JsonNull. MalformedJsonException
     * and NumberFormatException are rethrown as JsonSyntaxException, and IOException as
     * JsonIOException.
     */
    public static JsonElement parseJson(Reader json) {
        try {
            JsonReader reader = new JsonReader(json);
            JsonElement value = parseJsonReader(reader);
            // Empty input parses to JsonNull, and this check skips the trailing-content test for
            // it, so a null result comes back without peeking again.
            if (!value.isJsonNull() && reader.peek() != JsonToken.END_DOCUMENT) {
                throw new com.google.gson.JsonSyntaxException("Did not consume the entire document.");
            } else {
                return value;
            }
        } catch (com.google.gson.stream.MalformedJsonException e) {
            throw new com.google.gson.JsonSyntaxException(e);
        } catch (IOException e) {
            throw new com.google.gson.JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new com.google.gson.JsonSyntaxException(e);
        }
    }

    /**
     * Saves the reader's lenient setting, forces it on for the parse, and restores the saved setting
     * in finally, so the caller's setting survives a failed parse too. StackOverflowError and
     * OutOfMemoryError are wrapped in JsonParseException together with the reader's text.
     */
    public static JsonElement parseJsonReader(JsonReader reader) {
        boolean oldLenient = reader.isLenient();
        reader.setLenient(true);

        JsonElement value;
        try {
            value = parseJsonValue(reader);
        } catch (StackOverflowError e) {
            throw new com.google.gson.JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
        } catch (OutOfMemoryError e) {
            throw new com.google.gson.JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
        } finally {
            reader.setLenient(oldLenient);
        }

        return value;
    }

    /**
     * Returns its argument unchanged, so it can be used inline in an expression.
     */
    public static Object requireNonNull(Object obj) {
        if(obj == null) {
            throw new NullPointerException();
        } else {
            return obj;
        }
    }

    public static JsonElement parseJsonValue(JsonReader reader) {
        // stays true while nothing has been read, so an empty document yields the null element
        boolean isEmpty = true;

        try {
            reader.peek();
            // Cleared only after the first peek() call returns. An EOFException from later reading is
            // then treated as an error and rethrown as JsonSyntaxException.
            isEmpty = false;
            // TypeAdapters.JSON_ELEMENT reads exactly one complete value, object, array or
            // primitive, and leaves the reader positioned after it.
            return com.google.gson.internal.bind.TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            if (isEmpty) {
                return com.google.gson.JsonNull.INSTANCE;
            } else {
                throw new com.google.gson.JsonSyntaxException(e);
            }
        } catch (com.google.gson.stream.MalformedJsonException e) {
            throw new com.google.gson.JsonSyntaxException(e);
        } catch (IOException e) {
            throw new com.google.gson.JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new com.google.gson.JsonSyntaxException(e);
        }
    }
}
