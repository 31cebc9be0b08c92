/*
 * Rewrites compiled classes by choosing a chain of ASM class visitors from each class's name,
 * direct superclass, directly listed interfaces and the MyPremain feature flags. Both entry paths,
 * transform into write and visitClassBytes into rewriteClass, first clear the dispatcher's single
 * ClassState and fill it with a header scan through InstrumentedClassVisitor. They then read the
 * class a second time through the chosen chain into a ClassWriter built from the same reader.
 * Static lists of application and activity superclasses, listener interfaces and client classes
 * drive the choice. shouldInstrument and a whitelist read from SDKConfig.properties or a system
 * property filter classes out, and because the ClassState is reused, calls on one dispatcher must
 * run one at a time.
 */
package com.rennoria.compile;

import com.rennoria.compile.adapter.APWebChromeClientAdapter;
import com.rennoria.compile.adapter.APWebViewClientAdapter;
import com.rennoria.compile.adapter.LifecycleInstrumentingVisitor;
import com.rennoria.compile.adapter.AgentClassAdapter;
import com.rennoria.compile.adapter.ClassWriterAdapter;
import com.rennoria.compile.adapter.AbilitySliceClassVisitor;
import com.rennoria.compile.adapter.ExtraHookAdapter;
import com.rennoria.compile.adapter.HandlerAdapter;
import com.rennoria.compile.adapter.EventClassVisitor;
import com.rennoria.compile.adapter.ListenerClassVisitor;
import com.rennoria.compile.adapter.ProtobufMessageAdapter;
import com.rennoria.compile.adapter.InstrumentClassAdapter;
import com.rennoria.compile.adapter.TbsWebChromeClientAdapter;
import com.rennoria.compile.adapter.TbsWebViewClientAdapter;
import com.rennoria.compile.adapter.InstrumentedClassVisitor;
import com.rennoria.compile.adapter.ReactNativeClassVisitor;
import com.rennoria.compile.adapter.TradeClassVisitor;
import com.rennoria.compile.adapter.UCWebViewProgressClassVisitor;
import com.rennoria.compile.adapter.UCWebViewPageFinishedClassVisitor;
import com.rennoria.compile.adapter.PagerClassVisitor;
import com.rennoria.compile.adapter.WebViewClientCompatAdapter;
import com.rennoria.compile.adapter.WebChromeClientAdapter;
import com.rennoria.compile.adapter.UCWebViewAdapter;
import com.rennoria.compile.adapter.WebViewAdapter;
import com.rennoria.compile.adapter.WebViewClientAdapter;
import com.rennoria.compile.util.FileLogger;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassReader;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.ClassWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Each instance owns one ClassState, but the lookup lists and the logger are static, so every
 * instance shares them and sees changes made to the mutable ones.
 */
public class ClassWriteDispatcher {
    /**
     * The logger is static but set by every constructor, so the static helpers log through the
     * most recently constructed dispatcher's logger.
     */
    private static Logger2 logger;
    /**
     * The header scan fills this and the rewrite pass reads it; write and rewriteClass take the
     * class name, superclass, interfaces and the pending Instrumented descriptor from it to pick a
     * branch, and rewriteClass later asks it whether anything was marked.
     */
    private final ClassState classContext;
    /**
     * Read once, when this class is initialized.
     */
    private static final String projectPath = MyPremain.getProjectPath();

    /**
     * Superclasses that mark a class as an application entry point, filled in the static block and
     * compared exactly against the direct superclass by isApplicationClass.
     */
    private static final ArrayList applicationClasses;
    /**
     * Activity and fragment superclasses in internal '/' form; isActivityClass checks these before
     * abilityClasses, and any entry added through getActivityClasses takes part from then on.
     */
    private static final ArrayList activityClasses;
    /**
     * Read only through contains; a class that lists one of these directly picks up
     * ListenerClassVisitor or EventClassVisitor, depending on which branch it lands in.
     */
    private static final ArrayList listenerInterfaces;
    /**
     * Public and mutable; its contents decide which classes get TradeClassVisitor.
     */
    public static final ArrayList tradeClientClasses;
    /**
     * Checked by isActivityClass after activityClasses, so a class extending either entry takes
     * the activity chain, where rewriteClass may add AbilitySliceClassVisitor instead of
     * LifecycleInstrumentingVisitor when experimentalMode is set.
     */
    private static final ArrayList abilityClasses = new ArrayList(Arrays.asList(new String[]{"ohos/aafwk/ability/Ability", "ohos/aafwk/ability/AbilitySlice"}));

    /**
     * Returns the live list, not a copy; changes made through it alter isActivityClass for later
     * classes.
     */
    public static ArrayList getActivityClasses() {
        return activityClasses;
    }


    /**
     * Each dispatcher owns one ClassState and reuses it for every class it processes.
     */
    public ClassWriteDispatcher(Logger2 logger) {
        // This must run before any static helper logs, for example isActivityClass on a null
        // superName, otherwise the static logger is still null at that point.
        this.logger = logger;
        CompileContext config = CompileContext.getInstance();
        // The ClassState is built from the CompileContext singleton and lives as long as this
        // dispatcher; write and rewriteClass reset it rather than replacing it.
        this.classContext = new ClassState(config,logger);
    }

    /**
     * Returns null when write declines the class or when anything throws. The Throwable is printed
     * and not rethrown.
     */
    final byte[] transform(byte[] bytes) {
        // Stays null if ClassReader rejects the bytes or any visitor throws, so a caller must
        // treat null as no result.
        byte[] result = null;

        try {
            // ClassReader parses the header when constructed, so malformed input throws here and
            // is handled by the catch below.
            ClassReader reader = new ClassReader(bytes);
            // Passing the reader lets ASM copy methods that pass through unchanged straight from
            // the input.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            // One reader serves both of write's passes, the header scan and the rewrite; write
            // returns null for classes it refuses or whitelists, and that null is handed back
            // unchanged.
            result = this.write(reader, writer,ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable e) {
            // The stack trace goes to standard error and result keeps the null it was given before
            // the try.
            e.printStackTrace();
        }

        // Bytes come only from writer.toByteArray after a full accept, so a failure part way
        // through never yields a partial class.
        return result;
    }

    /**
     * Reads the stream to its end but does not close it. Returns null only when reading fails.
     * Otherwise it returns the rewritten bytes, or the input bytes when rewriteClass returns null,
     * gives 4 bytes or fewer, or throws.
     */
    public byte[] visitClassBytes(InputStream bytes) {
        byte[] classBytes = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks; an empty stream gives a zero-length array, which
            // ClassReader cannot parse, so the second catch returns those empty bytes.
            byte[] buf = new byte[1024];

            int len;
            // read may fill less than the whole buffer, so only the first len bytes of each chunk
            // are copied.
            while(-1 != (len = bytes.read(buf))) {
                output.write(buf, 0, len);
            }

            output.flush();
            classBytes = output.toByteArray();
        } catch (Throwable e) {
            // This is the only path that returns null; it prints to standard error, while a
            // rewrite failure below prints to standard output and still returns the bytes that
            // were read.
            System.err.println("or.rewriter err: " + e.toString());
            return null;
        }
        try {
            ClassReader cr = new ClassReader(classBytes);
            // COMPUTE_MAXS recomputes max stack and locals only; stack map frames are not
            // computed.
            ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
            // A throw anywhere in scanning or rewriting leaves classBytes as read, so callers get
            // the original class back rather than null.
            byte[] temp = rewriteClass(cr, cw,ClassReader.SKIP_CODE);
            // Output of 4 bytes or fewer is treated as no result and the input bytes are kept.
            if (temp!=null && temp.length > 4) {
                classBytes = temp;
            }
        } catch (Throwable e) {
            System.out.println("or.rewriter: " + e.toString());
        }
        return classBytes;
    }

    /**
     * Decides per class whether and how to rewrite, returning new bytes or null. Each
     * instrumenting branch calls reader.accept once with its own chain and returns
     * writer.toByteArray directly, without consulting isMarked the way rewriteClass does. Branches
     * are tried in order: the Agent class, shouldInstrument, the whitelist, the Instrumented
     * descriptor, application superclass, activity superclass, customActivityClasses,
     * customApplicationClass, listener interfaces, then the web view client superclasses, with a
     * default chain for everything else.
     */
    public byte[] write(ClassReader reader, ClassWriter writer,int flags) {
        // The whitelist is read again on every call, so the config file or system property is
        // parsed once per class.
        ArrayList whiteList = readWhiteList();
        boolean hasListenerInterface = false;
        byte[] retBytes = null;
        // Shared classContext is cleared first, so results from the previous class cannot leak
        // into this one.
        classContext.reset();

        // The flags passed in apply only to this header scan. The rewriting passes below choose
        // their own.
        reader.accept(new InstrumentedClassVisitor(this.classContext,logger), flags);
        // These values come from the header scan just above and stay valid only until the next
        // reset.
        String superName = classContext.getSuperName();
        String[] interfaces = classContext.getInterfaces();
        String className = classContext.getClassName();

        // The Agent class is always rewritten and returned. Each time it is seen, a success line
        // is appended via FileLogger to rennoria.txt under projectPath, or under the working
        // directory when projectPath is null or empty.
        if ("com/rennoria/sdk/agent/Agent".equals(className)) {
            // ClassWriterAdapter wraps the writer and AgentClassAdapter wraps it, so
            // AgentClassAdapter sees each event first.
            ClassVisitor cw = new ClassWriterAdapter(writer, classContext,logger);
            ClassVisitor agentVisitor = new AgentClassAdapter(cw, classContext,logger);
            // EXPAND_FRAMES hands the visitors uncompressed stack map frames, so code inserted by
            // an adapter does not have to deal with compressed frame types.
            reader.accept(agentVisitor, ClassReader.EXPAND_FRAMES);
            if (projectPath != null && projectPath.length() > 0){
                FileLogger fl = new FileLogger(projectPath + "/rennoria.txt");
                fl.info("ORSDK v" + MyPremain.getVersion() +" integration success.");
            } else{
                // The working directory is also logged through logger so the fallback location of
                // rennoria.txt can be found.
                String curPath = System.getProperty("user.dir");
                logger.info("ORRSP "+ curPath);
                FileLogger fl = new FileLogger(curPath +"/rennoria.txt");
                fl.info("ORSDK v" + MyPremain.getVersion() +" integration success.");
            }
            // Agent bytes are returned before shouldInstrument runs, so this class is rewritten
            // even though everything under com/rennoria/sdk is on the built-in skip list.
            retBytes = writer.toByteArray();
            return retBytes;
        }

        // When shouldInstrument refuses the class, this method returns null.
        if (!shouldInstrument(className, superName)) {
            return null;
        } else {
            String[] result = interfaces;
            int count = interfaces.length;

            // Stops at the first directly listed interface found in listenerInterfaces; the order
            // of the interfaces does not change the outcome.
            for(int index = 0; index < count; ++index) {
                String inter = result[index];
                if (listenerInterfaces.contains(inter)) {
                    hasListenerInterface = true;
                    break;
                }
            }

            // Matching is the same as in rewriteClass, but a hit returns null (retBytes is still
            // null) instead of falling through.
            Iterator iterator = whiteList.iterator();

            while(iterator.hasNext()) {
                String str = (String)iterator.next();
                // Example: entry "com/foo" refuses "com/foo/Bar" and also "com/foobar/X" by
                // prefix, while "com/foo/Bar$1" is refused only by an entry that is exactly
                // "com/foo/Bar".
                if (!className.contains("$")) {
                    if (className.equals(str)) {
                        logger.error("ORSDK White list " + className);
                        return retBytes;
                    }

                    if (className.startsWith(str)) {
                        logger.error("ORSDK White list " + className);
                        return retBytes;
                    }
                } else {
                    // split takes the text before the first '$', so "a/B$C$1" is compared as
                    // "a/B".
                    String destName = className.split("\\$")[0];
                    if (str.equals(destName)) {
                        logger.error("ORSDK White list " + className);
                        return retBytes;
                    }
                }
            }

            // Wrapping the interfaces in a List lets the checks below test membership with
            // contains.
            List interfList;
            // An empty interface array gives an empty list, so the interface membership tests in
            // the web view branches simply fail.
            if (interfaces == null || interfaces.length == 0) {
                interfList = new ArrayList();
            } else {
                // The copy makes the list independent of the array held by classContext.
                interfList = new ArrayList(Arrays.asList(interfaces));
            }

            // Returns null for a class whose header scan recorded the Instrumented descriptor as
            // pending, before any superclass test is made.
            if(classContext.hasPending("Lcom/rennoria/sdk/agent/engine/external/Instrumented;")) {
                return null;
            }
            // Application subclasses get InstrumentClassAdapter, plus ExtraHookAdapter when
            // applicationEnabled, but in write never a listener visitor, even when they implement
            // a listener interface.
            if(isApplicationClass(superName)){
                ClassVisitor cw = new ClassWriterAdapter(writer, classContext,logger);
                ClassVisitor visitor = new InstrumentClassAdapter(cw, classContext,logger);
                if(MyPremain.applicationEnabled){
                    // Being wrapped last, ExtraHookAdapter sees events before
                    // InstrumentClassAdapter and ClassWriterAdapter.
                    visitor = new ExtraHookAdapter(visitor, classContext);
                }
                reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                retBytes = writer.toByteArray();
                return retBytes;
            } else {
                ClassVisitor cw;
                // Only the direct superclass is compared. A class extending an app's own base
                // activity must be listed in customActivityClasses to be handled as one.
                if (isActivityClass(superName)) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor visitor = new InstrumentClassAdapter(cw, classContext,logger);
                    if (MyPremain.activityEnabled){
                        // The third constructor argument is true on every activity chain in this
                        // class.
                        visitor = new LifecycleInstrumentingVisitor(visitor, classContext,true);
                    }

                    // With all options on, event order is ListenerClassVisitor,
                    // LifecycleInstrumentingVisitor, InstrumentClassAdapter, ClassWriterAdapter,
                    // then the writer.
                    if (hasListenerInterface && MyPremain.userActionEnabled) {
                        visitor = new ListenerClassVisitor(visitor, classContext,logger);
                    }

                    reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                }
                // customActivityClasses holds exact internal names, and this branch builds the
                // same chain as the superclass match above.
                if (MyPremain.customActivityClasses.contains(className)) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor visitor = new InstrumentClassAdapter(cw, classContext,logger);
                    if (MyPremain.activityEnabled){
                        visitor = new LifecycleInstrumentingVisitor(visitor, classContext,true);
                    }

                    if (hasListenerInterface && MyPremain.userActionEnabled) {
                        visitor = new ListenerClassVisitor(visitor, classContext, logger);
                    }

                    reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                }
                // customApplicationClass is dereferenced, so it must be non-null for every class
                // that reaches this test; unlike the Application-superclass branch, this one can
                // add ListenerClassVisitor.
                if(MyPremain.customApplicationClass.equals(className)){
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor visitor = new InstrumentClassAdapter(cw, classContext,logger);
                    if(MyPremain.applicationEnabled){
                        visitor = new ExtraHookAdapter(visitor, classContext);
                    }
                    if (hasListenerInterface && MyPremain.userActionEnabled) {
                        visitor = new ListenerClassVisitor(visitor, classContext,logger);
                    }
                    reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                }
                // Plain listener implementers get EventClassVisitor. ListenerClassVisitor is
                // added only on the activity and application chains.
                if (hasListenerInterface) {
                    // Without userActionEnabled the class is still rewritten, with
                    // InstrumentClassAdapter and ClassWriterAdapter alone.
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor visitor = new InstrumentClassAdapter(cw, classContext,logger);
                    if(MyPremain.userActionEnabled){
                        visitor = new EventClassVisitor(visitor, classContext,logger);
                    }

                    reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if (superName.equals("android/webkit/WebViewClient") && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new WebViewClientAdapter(dispatcher, classContext), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if (superName.equals("android/webkit/WebChromeClient") && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new WebChromeClientAdapter(dispatcher, classContext,logger), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if (superName.equals("com/uc/webview/export/WebChromeClient") && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new UCWebViewProgressClassVisitor(dispatcher, classContext,logger), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if (superName.equals("com/uc/webview/export/WebViewClient") && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext, logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new UCWebViewPageFinishedClassVisitor(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if((superName.equals("com/alipay/mobile/nebula/webview/APWebViewClient") || interfList.contains("com/alipay/mobile/nebula/webview/APWebViewClient")) && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new APWebViewClientAdapter(dispatcher, classContext,logger), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if((superName.equals("com/alipay/mobile/nebula/webview/APWebChromeClient") || interfList.contains("com/alipay/mobile/nebula/webview/APWebChromeClient")) && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new APWebChromeClientAdapter(dispatcher, classContext,logger), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if (superName.equals("com/tencent/smtt/sdk/WebChromeClient") && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new TbsWebChromeClientAdapter(dispatcher, classContext,logger), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else if (superName.equals("com/tencent/smtt/sdk/WebViewClient") && MyPremain.webViewEnabled) {
                    cw = new ClassWriterAdapter(writer, classContext,logger);
                    ClassVisitor dispatcher = new InstrumentClassAdapter(cw, classContext,logger);
                    reader.accept(new TbsWebViewClientAdapter(dispatcher, classContext,logger), ClassReader.EXPAND_FRAMES);
                    retBytes = writer.toByteArray();
                    return retBytes;
                } else {
                    // The default chain is inverted: ClassWriterAdapter is outermost and
                    // InstrumentClassAdapter writes straight into writer.
                    cw = new InstrumentClassAdapter(writer, classContext,logger);
                    reader.accept(new ClassWriterAdapter(cw, classContext,logger), ClassReader.EXPAND_FRAMES);
                    // Even when no adapter changed the class, fresh bytes are returned here,
                    // because write never consults isMarked.
                    retBytes = writer.toByteArray();
                    return retBytes;
                }
            }
        }
    }

    /**
     * Works like write, but whitelisted and annotated classes stay on the shared accept path
     * instead of returning early, and there are extra branches for ViewPager, the compat and other
     * web view classes, protobuf messages, Handler, trade clients and ReactRootView. Branches that
     * only assign cw fall through to a single accept with EXPAND_FRAMES and are returned only when
     * isMarked is set. Branches that call accept themselves return bytes unconditionally.
     */
    private byte[] rewriteClass(ClassReader reader, ClassWriter writer,int flags) {
        ArrayList whiteList = readWhiteList();
        boolean hasListenerInterface = false;
        boolean whitelisted = false;
        byte[] retBytes = null;
        // One classContext serves every call and is cleared here. The scan must therefore run
        // before any check, and calls must not overlap.
        classContext.reset();


        // This pass only fills classContext with the name, superclass, interfaces and annotations,
        // so code is skipped. The rewrite below reads the class a second time.
        reader.accept(new InstrumentedClassVisitor(this.classContext,logger), ClassReader.SKIP_CODE);
        String superName = classContext.getSuperName();
        String[] interfaces = classContext.getInterfaces();
        String className = classContext.getClassName();
        String[] result = interfaces;
        // interfaces is dereferenced here, before any null test, so the header scan must leave a
        // non-null array.
        int count = interfaces.length;

        // Only interfaces the class lists directly count, so a listener inherited from a
        // superclass leaves hasListenerInterface false.
        for(int index = 0; index < count; ++index) {
            String inter = result[index];
            if (listenerInterfaces.contains(inter)) {
                hasListenerInterface = true;
                break;
            }
        }

        // Unlike write, the loop does not stop at a match, and the inner-class case sets the flag
        // without logging.
        Iterator iterator = whiteList.iterator();

        while(iterator.hasNext()) {
            String str = (String)iterator.next();
            // An inner class matches only when its outer name, the text before the first '$',
            // equals an entry exactly; prefix matching is not applied. Example: entry "com/foo"
            // matches "com/foo/Bar" but not "com/foo/Bar$1".
            if (className.contains("$")) {
                String classStr = className.split("\\$")[0];
                if(str.equals(classStr)){
                    // Whitelisted classes do not return early. They skip the adapters below and
                    // pass through the bare writer, so the result rests on isModified.
                    whitelisted = true;
                }
            } else {
                // Example: entry "com/foo" marks "com/foo/Bar" and also "com/foobar/Baz", because
                // startsWith compares text rather than package boundaries.
                if (className.equals(str)) {
                    logger.error("ORSDK White list " + className);
                    whitelisted = true;
                } else if (className.startsWith(str)) {
                    logger.error("ORSDK White list " + className);
                    whitelisted = true;
                }
            }
        }

        // Each adapter below wraps the one before it, so the last one wrapped sees events first. A
        // chain left as the bare writer copies the class as read.
        ClassVisitor cw = writer;
        List interfList;
        if (interfaces == null || interfaces.length == 0) {
            interfList = new ArrayList();
        } else {
            interfList = new ArrayList(Arrays.asList(interfaces));
        }
        ClassVisitor dispatcher;
        // This test comes before the annotation, whitelist and shouldInstrument checks, so the
        // Agent class gets AgentClassAdapter in every case.
        if ("com/rennoria/sdk/agent/Agent".equals(className)) {
            // AgentClassAdapter writes straight into writer with no ClassWriterAdapter, unlike
            // write's Agent branch, and no rennoria.txt line is written on this path.
            cw = new AgentClassAdapter(cw, classContext,logger);
            // Only the working directory is logged here; no file is created under it.
            if (projectPath == null || projectPath.length() <= 0){
                String curPath = System.getProperty("user.dir");
                logger.info("ORRSP "+ curPath);
            }
        } else if (!classContext.hasPending("Lcom/rennoria/sdk/agent/engine/external/Instrumented;")
                && !whitelisted && shouldInstrument(className, superName)) {
            // An application superclass is tested before the activity lists, so a class can take
            // only one of the two chains.
            if (isApplicationClass(superName)) {
                ClassVisitor visitor = new ClassWriterAdapter(cw, classContext,logger);
                cw = new InstrumentClassAdapter(visitor, classContext,logger);
                if(MyPremain.applicationEnabled){
                    cw = new ExtraHookAdapter(cw, classContext);
                }
            } else {
                if (isActivityClass(superName)) {
                    ClassVisitor visitor  = new ClassWriterAdapter(cw, classContext,logger);
                    cw = new InstrumentClassAdapter(visitor, classContext,logger);
                    // At most one of LifecycleInstrumentingVisitor and AbilitySliceClassVisitor is added.
                    // experimentalMode decides which one, and each also needs its own enable flag.
                    if (MyPremain.activityEnabled && !MyPremain.experimentalMode) {
                        cw = new LifecycleInstrumentingVisitor(cw, classContext,true);
                    }

                    if (MyPremain.activityEnabled && MyPremain.experimentalMode) {
                        // Wrapped after LifecycleInstrumentingVisitor's place in the chain, so
                        // when present it sees events before InstrumentClassAdapter.
                        cw = new AbilitySliceClassVisitor(cw, classContext,logger);
                    }

                    if (hasListenerInterface && MyPremain.userActionEnabled) {
                        // Added last, so with userActionEnabled it is the first visitor to see
                        // each event.
                        cw = new ListenerClassVisitor(cw, classContext,logger);
                    }
                } else if (!MyPremain.customActivityClasses.contains(className) && !MyPremain.extraActivityClasses.contains(className)) {
                    // customApplicationClass and extraApplicationClass are dereferenced, so both
                    // must be non-null. A match returns the written bytes even when no visitor
                    // reports a change.
                    if(MyPremain.customApplicationClass.equals(className)||MyPremain.extraApplicationClass.equals(className)){
                        // Event order here is ListenerClassVisitor, ExtraHookAdapter,
                        // InstrumentClassAdapter, ClassWriterAdapter, then the writer, for
                        // whichever optional ones are present.
                        ClassVisitor visitor =  new ClassWriterAdapter(cw, classContext,logger);
                        ClassVisitor visitor1 = new InstrumentClassAdapter(visitor, classContext,logger);
                        if(MyPremain.applicationEnabled){
                            visitor1 = new ExtraHookAdapter(visitor1, classContext);
                        }
                        if (hasListenerInterface && MyPremain.userActionEnabled) {
                            visitor1 = new ListenerClassVisitor(visitor1, classContext,logger);
                        }
                        reader.accept(visitor1, ClassReader.EXPAND_FRAMES);
                        retBytes = writer.toByteArray();
                        return retBytes;
                    } else {
                        // The branches from here through the UCWebViewAdapter case only set cw
                        // and fall through. The ones after it accept and return on their own,
                        // bypassing isModified.
                        if (hasListenerInterface) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            cw = new InstrumentClassAdapter(visitor, classContext, logger);
                            if (MyPremain.userActionEnabled) {
                                cw = new EventClassVisitor(cw, classContext, logger);
                            }

                        } else if (MyPremain.userActionEnabled && (className.equals("android/support/v4/view/ViewPager") || className.equals("androidx/viewpager/widget/ViewPager"))) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            cw = new PagerClassVisitor(visitor, classContext, logger);
                        } else if (MyPremain.webViewEnabled && superName.equals("android/webkit/WebViewClient")) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            cw = new InstrumentClassAdapter(visitor, classContext, logger);
                            if (MyPremain.webViewEnabled) {
                                cw = new WebViewClientAdapter(cw, classContext);
                            }
                        } else if (MyPremain.webViewEnabled && superName.equals(WebViewClientCompatAdapter.SUPER_CLASS_NAME)) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            cw = new InstrumentClassAdapter(visitor, classContext, logger);
                            if (MyPremain.webViewEnabled) {
                                cw = new WebViewClientCompatAdapter(cw, classContext, logger);
                            }
                        } else if (superName.equals("android/webkit/WebChromeClient") && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            cw = new InstrumentClassAdapter(visitor, classContext, logger);
                            if (MyPremain.webViewEnabled) {
                                cw = new WebChromeClientAdapter(cw, classContext, logger);
                            }
                        } else if (superName.equals(UCWebViewAdapter.SUPER_CLASS_NAME) && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            cw = new InstrumentClassAdapter(visitor, classContext, logger);
                            if (MyPremain.webViewEnabled) {
                                cw = new com.rennoria.compile.adapter.UCWebViewAdapter(cw, classContext, logger);
                            }
                        } else if (superName.equals("com/uc/webview/export/WebChromeClient") && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new InstrumentClassAdapter(visitor, classContext, logger);
                            reader.accept(new com.rennoria.compile.adapter.UCWebViewProgressClassVisitor(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (superName.equals("com/uc/webview/export/WebViewClient") && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new InstrumentClassAdapter(visitor, classContext, logger);
                            reader.accept(new com.rennoria.compile.adapter.UCWebViewPageFinishedClassVisitor(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        }else if((superName.equals("com/alipay/mobile/nebula/webview/APWebViewClient") || interfList.contains("com/alipay/mobile/nebula/webview/APWebViewClient")) && MyPremain.webViewEnabled) {

                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new InstrumentClassAdapter(visitor, classContext, logger);
                            reader.accept(new com.rennoria.compile.adapter.APWebViewClientAdapter(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if((superName.equals("com/alipay/mobile/nebula/webview/APWebChromeClient") || interfList.contains("com/alipay/mobile/nebula/webview/APWebChromeClient")) && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new InstrumentClassAdapter(visitor, classContext, logger);
                            reader.accept(new com.rennoria.compile.adapter.APWebChromeClientAdapter(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (superName.equals("com/tencent/smtt/sdk/WebChromeClient") && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new InstrumentClassAdapter(visitor, classContext, logger);
                            reader.accept(new com.rennoria.compile.adapter.TbsWebChromeClientAdapter(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (superName.equals("com/tencent/smtt/sdk/WebViewClient") && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new InstrumentClassAdapter(visitor, classContext, logger);
                            reader.accept(new com.rennoria.compile.adapter.TbsWebViewClientAdapter(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (superName.equals("com/google/protobuf/GeneratedMessageV3") && MyPremain.protobufEnabled) {
                            reader.accept(new ProtobufMessageAdapter(cw, classContext), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (superName.equals("android/os/Handler")) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new HandlerAdapter(visitor, classContext);
                            reader.accept(new InstrumentClassAdapter(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (superName.equals("com/tencent/smtt/sdk/WebView") && MyPremain.webViewEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            reader.accept(new com.rennoria.compile.adapter.TbsWebViewAdapter(visitor, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (superName.equals("android/webkit/WebView") && MyPremain.webViewEnabled) {
                            // Neither WebView branch adds an InstrumentClassAdapter; the adapter
                            // sits directly on ClassWriterAdapter.
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            reader.accept(new WebViewAdapter(visitor, classContext), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if (tradeClientClasses.contains(className) && MyPremain.tradeClientEnabled) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new TradeClassVisitor(visitor, classContext);
                            reader.accept(new InstrumentClassAdapter(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        } else if ("com/facebook/react/ReactRootView".equals(className)) {
                            ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                            dispatcher = new ReactNativeClassVisitor(visitor, classContext);
                            reader.accept(new InstrumentClassAdapter(dispatcher, classContext, logger), ClassReader.EXPAND_FRAMES);
                            retBytes = writer.toByteArray();
                            return retBytes;
                        }

                        // Any branch of the chain above that only reassigns cw also reaches here.
                        // Its chain then gains an outer InstrumentClassAdapter with a
                        // ClassWriterAdapter outside that. On the default path this puts
                        // ClassWriterAdapter ahead of InstrumentClassAdapter in event order.
                        dispatcher = new InstrumentClassAdapter(cw, classContext, logger);
                        cw = new ClassWriterAdapter(dispatcher, classContext, logger);
                    }
                } else {
                    // This chain matches the isActivityClass one above, so naming a class in
                    // customActivityClasses or extraActivityClasses makes it an activity whatever
                    // its superclass.
                    ClassVisitor visitor = new ClassWriterAdapter(cw, classContext, logger);
                    cw = new InstrumentClassAdapter(visitor, classContext, logger);
                    if (MyPremain.activityEnabled && !MyPremain.experimentalMode) {
                        cw = new LifecycleInstrumentingVisitor(cw, classContext,true);
                    }

                    if (MyPremain.activityEnabled && MyPremain.experimentalMode) {
                        cw = new AbilitySliceClassVisitor(cw, classContext, logger);
                    }

                    if (hasListenerInterface && MyPremain.userActionEnabled) {
                        cw = new ListenerClassVisitor(cw, classContext, logger);
                    }
                }
            }
        }
        // Frames are kept: from class version 51 COMPUTE_MAXS counts the max stack from them.
        reader.accept(cw, ClassReader.EXPAND_FRAMES);

        // Classes that reach the shared accept are returned only when classContext reports a
        // modification. Null tells visitClassBytes to keep the input bytes. This covers
        // whitelisted and annotated classes, the Agent class and every chain that did not return
        // early.
        if (classContext.isMarked()) {
             retBytes = writer.toByteArray();
            return retBytes;
        } else {
            return null;
        }
    }

    // Include prefixes force instrumentation; framework and known third-party
    // packages are skipped, as are classes matching an exclude prefix.
    static boolean shouldInstrument(String internalName, String superName) {
        // result stays false until every skip check has passed, so a throw before then refuses the
        // class. A null superName throws this way unless an include prefix has already matched
        // internalName and returned true.
        boolean result = false;

        try {
            // Include prefixes are checked first and override both the built-in skip list and the
            // exclude prefixes. Each prefix is matched against the class and its direct
            // superclass, and null or blank entries are ignored. Example: include "com/foo/"
            // accepts "com/bar/X" whose superclass is "com/foo/Base".
            if (MyPremain.whitelist != null && MyPremain.whitelist.length > 0) {
                String[] prefixes = MyPremain.whitelist;
                int len = prefixes.length;
                for (int index = 0; index < len; ++index) {
                    String cls = prefixes[index];
                    // trim is used only to reject blank entries; the untrimmed entry is what
                    // startsWith compares, so an entry with leading spaces matches nothing.
                    if (cls != null && !cls.trim().equals("") && (internalName.startsWith(cls) || superName.startsWith(cls))) {
                        return true;
                    }
                }
            }

            // && binds tighter than ||, so each "prefix && exception" pair is one alternative.
            // android/ and androidx are skipped except the two ViewPager classes, org/ is skipped
            // except the two cordova packages, and com/rennoria/sdk is skipped except
            // URLConnectionOpen.
            if(internalName.startsWith("android/")&&!internalName.equals("android/support/v4/view/ViewPager")||
                    internalName.startsWith("com/google/")||
                    internalName.startsWith("ohos/")||
                    (internalName.startsWith("org/") && (!internalName.startsWith("org/jeremyup/cordova")&&!internalName.startsWith("org/apache/cordova")))||
                    internalName.startsWith("javax/")||
                    internalName.startsWith("java/")||
                    internalName.startsWith("bolts/")||
                    internalName.startsWith("kotlin/")||
                    internalName.equals("com/pingan/isp/main/fragment/ZJMainFragment")||
                    internalName.startsWith("com/mitake/core/")||
                    internalName.startsWith("com/hianalytics/android/")||
                    (internalName.startsWith("com/rennoria/sdk")&& !internalName.equals("com/rennoria/sdk/agent/business/util/URLConnectionOpen"))||
                    internalName.startsWith("com/nostra13/")||
                    internalName.startsWith("com/networkbench/")||
                    internalName.startsWith("com/blueware/")||
                    internalName.startsWith("com/mato/sdk/")||
                    internalName.startsWith("com/iflytek/")||
                    internalName.startsWith("com/ak/")||
                    internalName.startsWith("com/tencent/tinker")||
                    internalName.startsWith("com/example/zxjt108")||
                    internalName.startsWith("cn/passguard/")||
                    internalName.startsWith("org/chromium/")||
                    internalName.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")||
                    internalName.startsWith("com/hundsun/imsdk")||
                    internalName.startsWith("com/tdx/Android/UIJyWebView")||
                    internalName.startsWith("com/tencent/qcloud/core")||
                    internalName.startsWith("com/taobao/sophix")||
                    internalName.startsWith("com/umeng/")||
                    internalName.startsWith("com/bumptech/glide")||
                    !internalName.equals("androidx/viewpager/widget/ViewPager")&&internalName.startsWith("androidx")||
                    internalName.startsWith("com/facebook/fresco")||
                    internalName.startsWith("com/starnews2345/pluginsdk/plugin")||
                    superName.startsWith("com/taobao/sophix/")||
                    internalName.startsWith("com/huawei")||
                    internalName.startsWith("com/xiaomi")||
                    internalName.startsWith("com/baidu")||
                    internalName.startsWith("com/wxgzs")||
                    internalName.startsWith("com/sensorsdata")||
                    internalName.startsWith("com/yitong/mobile/network/utils")||
                    internalName.startsWith("com/tencent/smtt/sdk/WebView")||
                    internalName.startsWith("com/megvii")||
                    internalName.startsWith("com/uc/webview/export/internal/setup")||
                    internalName.startsWith("com/tencent/wework/transition/appbrand")||
                    superName.startsWith("com/tencent/wework/transition/appbrand")||
                    superName.startsWith("com/tencent/mm/api")||
                    internalName.startsWith("com/tencent/mm/api")){
                // Example: "androidx/core/X" is refused here, while
                // "androidx/viewpager/widget/ViewPager", "android/support/v4/view/ViewPager" and
                // "org/apache/cordova/App" pass this test.
                return false;
            }
            result = true;
            // Exclude prefixes are tested against the class and its direct superclass just like
            // include prefixes; for example, exclude "com/app/" refuses "com/other/X" whose
            // superclass is "com/app/Base".
            if (MyPremain.excludeList != null && MyPremain.excludeList.length > 0){
                String[] prefixes = MyPremain.excludeList;
                int len = prefixes.length;
                for (int index = 0; index < len; ++index) {
                    String cls = prefixes[index];
                    if (cls != null && !cls.trim().equals("") && (internalName.startsWith(cls) || superName.startsWith(cls))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Compares only the direct superclass, first against activityClasses, then against
     * abilityClasses. Names use the '/' internal form and must match exactly. A null superName is
     * logged and gives false.
     */
    private static boolean isActivityClass(String superName) {
        // toArray copies the list into a fresh array on each call, so the loop reads a snapshot
        // even if the list is changed through getActivityClasses meanwhile.
        String[] result = (String[]) activityClasses.toArray(new String[0]);
        int len= result.length;
        for (int index = 0; index < len; ++index) {
            String cls = result[index];
            // The null test sits inside the loop, so if activityClasses were emptied a null
            // superName would reach the second loop instead, and with both lists empty it would
            // return false without logging.
            if (superName == null){
                logger.error("the name of packageName is null");
                return false;
            }
            if (superName.equals(cls)) {
                return true;
            }
        }
        result = (String[]) abilityClasses.toArray(new String[0]);
        len= result.length;

        for (int index = 0; index < len; ++index) {
            String cls = result[index];
            if (superName == null){
                logger.error("the name of packageName is null");
                return false;
            }
            if (superName.equals(cls)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact match of the direct superclass against applicationClasses. A null superName is logged
     * and gives false.
     */
    private static boolean isApplicationClass(String superName) {
        // The loop stops at the first exact match; the order of the list does not change the
        // result.
        String[] result = (String[]) applicationClasses.toArray(new String[0]);
        int len= result.length;
        for (int index = 0; index < len; ++index) {
            String cls = result[index];
            if (superName == null){
                logger.error("the name of packageName is null");
                return false;
            }
            if (superName.equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read again on every call, so edits to the file affect later classes. The file is
     * SDKConfig.properties in the directory holding the jar or folder that MyMain was loaded from.
     * The system property is used only when that file is absent; a file without white_list gives
     * an empty list.
     */
    private static ArrayList readWhiteList() {
        // Stays empty when the file exists but cannot be read or lacks white_list, and when any
        // step of locating the file throws, for example a missing code source.
        ArrayList setList = new ArrayList();
        try {
            // toURI followed by getPath decodes percent escapes, so a location containing spaces
            // still maps to a usable file path.
            String file_path = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().toString();
            File file = new File(file_path);
            String config_path = file.getParent() + File.separator + "SDKConfig.properties";
            File file1 = new File(config_path);
            // The file and the system property are never merged; the property is read only when
            // the file is absent.
            if (file1.exists()) {


                InputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(file1));
                    Properties tProps = new Properties();
                    tProps.load(in);
                    in.close();
                    if (tProps.containsKey("white_list")) {
                        // Entries are ';'-separated dotted names converted to slash form:
                        // "com.foo.Bar; com.baz" gives "com/foo/Bar" and "com/baz". Blank entries,
                        // and a blank value, are dropped.
                        String config_text = tProps.getProperty("white_list").trim();

                        // Without a ';' the whole trimmed value is one entry.
                        if (config_text.contains(";")) {
                            String[] array = config_text.split(";");

                            String[] result = array;
                            int len= array.length;

                            for (int index = 0; index < len; ++index) {
                                String str = result[index];
                                String trim = str.trim();
                                if (trim.length() > 0) {
                                    setList.add(trim.replace(".", "/"));
                                }
                            }
                        } else if (config_text.length() > 0) {
                            setList.add(config_text.replace(".", "/"));
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A read error prints a stack trace and returns the list as filled so far,
                    // which is empty, because entries are added only after load succeeds.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return getWhiteListFromSystem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return setList;
    }

    /**
     * Uses the same format as the white_list property, read from the rennoria_white_list system
     * property. Blank entries and entries containing '#' are dropped, and an unset property gives
     * an empty list.
     */
    public static ArrayList getWhiteListFromSystem(){
        // Set as a JVM system property, for example -Drennoria_white_list=com.foo;com.bar, which
        // gives "com/foo" and "com/bar".
        String WHITE_LST_KEY = "rennoria_white_list";
        ArrayList setList = new ArrayList();
        String value = System.getProperty(WHITE_LST_KEY);
        if (value != null) {
            if (value.contains(";")) {
                String[] array = value.split(";");
                String[] result = array;
                int len= array.length;
                for (int index = 0; index < len; ++index) {
                    String str = result[index];
                    String trim = str.trim();
                    // Entries containing '#' are dropped here, whereas the file-based white_list
                    // keeps them.
                    if (trim.length() > 0 && !trim.contains("#")) {
                        setList.add(trim.replace(".", "/"));
                    }
                }
            } else if (value.trim().length() > 0 && !value.contains("#")){
                // A single entry is converted without trimming, so any surrounding spaces stay in
                // the entry, unlike the ';'-separated form.
                setList.add(value.replace(".", "/"));
            }
        }

        return setList;
    }
    static {
        // Each list is an ArrayList copied from a fixed array when the class loads, which is what
        // lets activityClasses and tradeClientClasses be changed at run time.
        applicationClasses = new ArrayList(Arrays.asList(new String[]{"android/app/Application", "android/support/multidex/MultiDexApplication", "com/alipay/mobile/quinox/LauncherApplication", "androidx/multidex/MultiDexApplication", "io/flutter/app/FlutterApplication","ohos/aafwk/ability/AbilityPackage"}));
        activityClasses = new ArrayList(Arrays.asList(new String[]{"android/app/Activity", "android/app/Fragment", "android/accounts/AccountAuthenticatorActivity", "android/app/ActivityGroup", "android/app/TabActivity", "android/app/AliasActivity", "android/app/ExpandableListActivity", "android/app/ListActivity", "android/app/LauncherActivity", "android/preference/PreferenceActivity", "android/app/NativeActivity", "android/support/v4/app/FragmentActivity", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment", "android/support/v7/app/ActionBarActivity", "android/support/v7/app/AppCompatActivity", "android/support/v7/app/AppCompatDialogFragment", "org/apache/cordova/CordovaActivity", "com/qihoo360/replugin/loader/a/PluginAppCompatActivity", "com/qihoo360/replugin/loader/a/PluginFragmentActivity", "com/alipay/mobile/framework/app/ui/BaseFragmentActivity", "com/alipay/mobile/framework/app/ui/BaseActivity", "androidx/appcompat/app/AppCompatActivity", "androidx/appcompat/app/AppCompatDialogFragment", "androidx/fragment/app/ListFragment", "androidx/fragment/app/Fragment", "androidx/fragment/app/FragmentActivity", "androidx/fragment/app/DialogFragment", "com/facebook/react/ReactActivity", "io/flutter/embedding/android/FlutterActivity"}));
        // These are compared against a class's directly listed interfaces to set
        // hasListenerInterface.
        listenerInterfaces = new ArrayList(Arrays.asList(new String[]{"android/support/v4/view/ViewPager$OnPageChangeListener", "android/widget/AdapterView$OnItemClickListener", "android/widget/AdapterView$OnItemSelectedListener", "android/view/View$OnClickListener", "android/support/v7/widget/Toolbar$OnMenuItemClickListener", "android/view/MenuItem$OnMenuItemClickListener", "androidx/viewpager/widget/ViewPager$OnPageChangeListener", "androidx/appcompat/widget/Toolbar$OnMenuItemClickListener","ohos/agp/components/ListContainer$ItemClickedListener","ohos/agp/components/PageSlider$PageChangedListener","ohos/agp/components/Component$ClickedListener"}));
        // Consulted only by rewriteClass, and only for classes that passed the earlier superclass,
        // listener and web view branches and when tradeClientEnabled is set.
        tradeClientClasses = new ArrayList<>(Arrays.asList(new String[]{"javaclient/TradeClient", "javaclient/MsgClient", "javaclient/BSClient", "javaclient/Callback", "javaclient/TradeCallback"}));
    }
}
