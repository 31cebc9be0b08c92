/*
 * Tests how the class rewriter chooses between returning a class unchanged and injecting tracing
 * calls. Each test sets options with Asm.agent, runs generated class bytes through Asm.rewrite,
 * and inspects a method's calls with Asm.calls. Options come from the COMPILE_EXCLUDE map, the
 * file named by COMPILE_EXCLUDE_FILE_PATH, properties files in Asm.PROJECT, the
 * rennoria_white_list system property, SDKConfig.properties and a merged manifest. The resulting
 * switches and class lists live in MyPremain's static fields and survive from one test to the
 * next. That is why tests that depend on them configure the agent first, and why reset restores
 * the defaults afterwards.
 */
package com.rennoria.compile;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules that decide whether and how a class is rewritten.
 */
public class RulesTest implements Opcodes {
    /**
     * The call expected at the start of an instrumented onCreate. Each assertion checks that it
     * is, or is not, among the calls Asm.calls returns.
     */
    private static final String START = "ActivityInfo.startTraceActivity";

    /**
     * Runs after every test, so that a white-list property, a type_map.properties written by one
     * test, or options from an exclude map cannot change the outcome of a later test. agent(null)
     * reloads the options that apply when no map is given.
     */
    @After
    public void reset() {
        System.clearProperty("rennoria_white_list");
        new File(Asm.PROJECT, "type_map.properties").delete();
        Asm.agent(null);
    }

    /**
     * Bytes of a class that extends android/app/Activity and declares only onCreate(Bundle).
     * Unless the class is skipped, the rewriter puts START into that method.
     */
    private static byte[] activity(String name) {
        return new Asm(name, "android/app/Activity").method("onCreate", "(Landroid/os/Bundle;)V").bytes();
    }

    /**
     * Builds the COMPILE_EXCLUDE option from the given words. As the tests below show, a
     * "packages:" word excludes a class prefix, a "whitelist:" word lets a prefix be instrumented,
     * and a bare word turns a feature off.
     */
    private static Map exclude(String... words) {
        Map options = new HashMap();
        options.put("COMPILE_EXCLUDE", words);
        return options;
    }

    /**
     * A class already tagged with the Instrumented annotation must come back byte for byte the
     * same, so it is never instrumented twice. Classes under the framework, library and SDK
     * prefixes in the loop must also come back unchanged.
     */
    @Test
    public void taggedOrSkippedClassesComeBackUnchanged() {
        Asm.agent(null);
        byte[] tagged = new Asm("com/example/Done", "android/app/Activity")
                .annotation("L" + Asm.EXT + "Instrumented;").method("onCreate", "(Landroid/os/Bundle;)V").bytes();
        assertArrayEquals(tagged, Asm.rewrite(tagged));
        for (String skipped : new String[]{"android/app/SomeActivity", "com/google/Lib", "kotlin/Unit", "com/rennoria/sdk/Own"}) {
            byte[] in = activity(skipped);
            assertArrayEquals(skipped, in, Asm.rewrite(in));
        }
    }

    @Test
    public void whiteListPropertyKeepsClassesAndTheirInnerClasses() throws Exception {
        Asm.agent(null);
        // The dotted entry matches the slash-form class names by prefix. As a result, Main, its
        // inner class Main$1 and MainScreen are all kept as they are. The entry that starts with
        // '#' does not keep com/example/other/Main from being instrumented.
        System.setProperty("rennoria_white_list", "com.example.white.Main; #com.example.other");
        for (String kept : new String[]{"com/example/white/Main", "com/example/white/Main$1", "com/example/white/MainScreen"}) {
            byte[] in = activity(kept);
            assertArrayEquals(kept, in, Asm.rewrite(in));
        }
        assertTrue(Asm.calls(Asm.rewrite(activity("com/example/other/Main")), "onCreate").contains(START));
        // An empty property value turns the white list off, so the same class is instrumented
        // again.
        System.setProperty("rennoria_white_list", "");
        assertTrue(Asm.calls(Asm.rewrite(activity("com/example/white/Main")), "onCreate").contains(START));
        // SDKConfig.properties, beside the folder or jar that holds MyMain, is another source for
        // the white list. An empty white_list there also leaves the class instrumented. The file
        // is deleted in finally so that a failed assertion cannot leave it behind for later tests.
        File config = new File(new File(MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(),
                "SDKConfig.properties");
        Files.write(config.toPath(), "white_list=\n".getBytes("UTF-8"));
        try {
            assertTrue(Asm.calls(Asm.rewrite(activity("com/example/white/Main")), "onCreate").contains(START));
        } finally {
            config.delete();
        }
    }

    @Test
    public void includeAndExcludePrefixes() {
        // "packages:" excludes the com/example/skip prefix. "whitelist:" lets
        // android/app/KeptActivity be instrumented, although the first test shows android/app
        // classes being skipped. A class outside both prefixes is instrumented as usual.
        Asm.agent(exclude("packages:com/example/skip", "whitelist:android/app/Kept"));
        byte[] excluded = activity("com/example/skip/Main");
        assertArrayEquals(excluded, Asm.rewrite(excluded));
        assertTrue(Asm.calls(Asm.rewrite(activity("android/app/KeptActivity")), "onCreate").contains(START));
        assertTrue(Asm.calls(Asm.rewrite(activity("com/example/Main")), "onCreate").contains(START));
    }

    @Test
    public void excludeWordsSwitchFeaturesOff() {
        // Each bare word switches off one feature: activity tracing, click tracing or WebView
        // rerouting.
        Asm.agent(exclude("activity", "click", "webview"));
        assertFalse(Asm.calls(Asm.rewrite(activity("com/example/Plain")), null).contains(START));
        // With click tracing on, an OnClickListener's onClick would get a
        // MethodInfo.onClickEventEnter call.
        byte[] click = new Asm("com/example/Click", "java/lang/Object", "android/view/View$OnClickListener")
                .method("onClick", "(Landroid/view/View;)V").rewrite();
        assertFalse(Asm.calls(click, null).contains("MethodInfo.onClickEventEnter"));
        // The body loads the WebView argument and passes null to setWebViewClient. With the
        // webview feature on, this call would be rerouted to WebViewInstrumentation.
        byte[] web = new Asm("com/example/Web", "java/lang/Object").method("show", "(Landroid/webkit/WebView;)V", new Asm.Body() {
            public void emit(MethodVisitor mv) {
                mv.visitVarInsn(ALOAD, 1);
                mv.visitInsn(ACONST_NULL);
                mv.visitMethodInsn(INVOKEVIRTUAL, "android/webkit/WebView", "setWebViewClient", "(Landroid/webkit/WebViewClient;)V", false);
            }
        }).rewrite();
        assertFalse(Asm.calls(web, null).contains("WebViewInstrumentation.setWebViewClient"));
        // The words clear the matching MyPremain switches. okHttp was not named, so it stays
        // enabled.
        assertFalse(MyPremain.webViewEnabled || MyPremain.activityEnabled || MyPremain.userActionEnabled);
        assertTrue(MyPremain.okHttpEnabled);
        // Words are matched case-sensitively. "webview" is accepted above, but "WebView" makes
        // agent throw IllegalAccessError with a message naming the word.
        try {
            Asm.agent(exclude("WebView"));
            fail("an unknown word must be refused");
        } catch (IllegalAccessError expected) {
            assertTrue(expected.getMessage().contains("WebView not found"));
        }
    }

    @Test
    public void configFileSetsSwitchesAndAMissingOneIsRefused() throws Exception {
        File config = new File(Asm.PROJECT, "custom.properties");
        // activity=false turns activity tracing off. In properties syntax "packages\:" is the key
        // "packages:", so com/example/cfg is excluded just as it would be by a COMPILE_EXCLUDE
        // word.
        Files.write(config.toPath(), "activity=false\npackages\\:=com/example/cfg\n".getBytes("UTF-8"));
        Asm.agent(Collections.singletonMap("COMPILE_EXCLUDE_FILE_PATH", config.getPath()));
        assertFalse(MyPremain.activityEnabled);
        // The file does not mention webview, so that switch keeps its default value.
        assertTrue(MyPremain.webViewEnabled);
        byte[] excluded = activity("com/example/cfg/Main");
        assertArrayEquals(excluded, Asm.rewrite(excluded));
        // rennoria.properties in the project folder is read when agent gets no options map, so
        // webview=false here clears webViewEnabled.
        File defaults = new File(Asm.PROJECT, "rennoria.properties");
        Files.write(defaults.toPath(), "webview=false\n".getBytes("UTF-8"));
        try {
            Asm.agent(null);
            assertFalse(MyPremain.webViewEnabled);
        } finally {
            defaults.delete();
        }
        try {
            // If the configured path does not exist, agent throws IllegalAccessError rather than
            // falling back to defaults.
            Asm.agent(Collections.singletonMap("COMPILE_EXCLUDE_FILE_PATH", new File(Asm.PROJECT, "none.properties").getPath()));
            fail("a missing config file must be refused");
        } catch (IllegalAccessError expected) {
            assertTrue(expected.getMessage().contains("Config file open failed"));
        }
    }

    @Test
    public void typeMapInTheAgentPathOverridesTheBundledOne() throws Exception {
        // The escaped colon gives the key "REPLACE_CALL_SITE:com/example/Api.call()V". That entry
        // maps the instance call to Hook.call, which takes the receiver as its first argument.
        Files.write(new File(Asm.PROJECT, "type_map.properties").toPath(),
                "REPLACE_CALL_SITE\\:com/example/Api.call()V=com/example/Hook.call(Lcom/example/Api;)V\n".getBytes("UTF-8"));
        Asm.agent(null);
        byte[] out = new Asm("com/example/Caller", "java/lang/Object").method("run", "(Lcom/example/Api;Ljava/net/URL;)V", new Asm.Body() {
            public void emit(MethodVisitor mv) {
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "com/example/Api", "call", "()V", false);
                mv.visitVarInsn(ALOAD, 2);
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "()Ljava/net/URLConnection;", false);
                mv.visitInsn(POP);
            }
        }).rewrite();
        // Api.call is replaced by the hook, but URL.openConnection is not rerouted to
        // URLConnectionOpen. The project's type map therefore takes the place of the bundled one
        // instead of adding to it.
        assertTrue(Asm.calls(out, "run").contains("com/example/Hook.call"));
        assertFalse(Asm.calls(out, "run").contains("com/rennoria/sdk/agent/business/util/URLConnectionOpen.openConnection"));
    }

    @Test
    public void mergedManifestNamesTheAppsOwnApplicationAndActivities() throws Exception {
        // The manifest names the application relative to the package (".MyApp"), one activity with
        // no dot and one with a fully qualified name.
        File manifest = new File(Asm.PROJECT, "manifests/full/debug/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example\">"
                + "<application android:name=\".MyApp\"><activity android:name=\"SecondActivity\"/>"
                + "<activity android:name=\"com.example.ui.Third\"/></application></manifest>").getBytes("UTF-8"));
        Asm.agent(null);
        // agentmain reads the manifest at this path. It records the activities in slash form and
        // derives the project path checked below.
        MyPremain.agentmain(manifest.getPath(), null);
        assertTrue(MyPremain.customActivityClasses.contains("com/example/ui/Third"));
        assertTrue(Asm.PROJECT.getPath().equals(MyPremain.getProjectPath()));
        // BaseActivity declares onStart as final, and it is rewritten before SecondActivity. So
        // when SecondActivity, which extends it, is rewritten, START goes into onCreate and an
        // onResume with resumeActivity is added, but no onStart is added.
        Asm.rewrite(new Asm("com/example/BaseActivity", "android/app/Activity").method(ACC_PUBLIC | ACC_FINAL, "onStart", "()V", null).bytes());
        byte[] second = new Asm("com/example/SecondActivity", "com/example/BaseActivity")
                .method("onCreate", "(Landroid/os/Bundle;)V").rewrite();
        assertTrue(Asm.calls(second, "onCreate").contains(START));
        assertTrue(Asm.calls(second, "onResume").contains("ActivityInfo.resumeActivity"));
        assertTrue("the base's final onStart is not overridden", Asm.calls(second, "onStart").isEmpty());
        // MyApp declares no methods and extends BaseApp, not Application directly. Because the
        // manifest names it as the application, it still gets an onCreate that calls
        // onCreateAppBegin.
        byte[] app = new Asm("com/example/MyApp", "com/example/BaseApp").rewrite();
        assertTrue(Asm.calls(app, "onCreate").contains("AppStateInfo.onCreateAppBegin"));
        // These static fields are not reset by reset(), so they are cleared here to keep later
        // tests from treating these names as the app's own classes.
        MyPremain.customActivityClasses.clear();
        MyPremain.customApplicationClass = "";
    }
}
