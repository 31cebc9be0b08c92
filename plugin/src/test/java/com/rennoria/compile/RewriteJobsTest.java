/*
 * Each test builds one small class with Asm whose super class, interfaces or name selects a
 * rewriting job, runs it through Asm.rewrite, and checks the hook calls in the output by the names
 * Asm.calls gives. The agent is started with no options before and after the class; the ohos test
 * restarts it with COMPILE_ENVIRONMENT set and, in a finally block, clears
 * MyPremain.customActivityClasses and restores the defaults. The last test checks the rewritten
 * bytecode with org.objectweb.asm's Analyzer, a separate library from the com.rennoria copy used
 * to build and rewrite it.
 */
package com.rennoria.compile;

import com.rennoria.objectweb.asm.Label;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One test per rewriting job: classes made with ASM go through ClassWriteDispatcher.visitClassBytes
 * as the transform hands them over, and the emitted hook calls are read back.
 */
public class RewriteJobsTest implements Opcodes {
    /**
     * Descriptor of onCreate(Bundle).
     */
    private static final String BUNDLE = "(Landroid/os/Bundle;)V";

    @BeforeClass
    public static void startAgent() {
        // Once per class, not per test, since every test but the ohos one uses the default
        // options.
        Asm.agent(null);
    }

    @AfterClass
    public static void resetAgent() {
        // Leaves the agent on default options for whatever runs after this class.
        Asm.agent(null);
    }

    /**
     * A body that calls the super class's method as compiled subclasses do: it pushes this, then
     * argument 1 when the first parameter is an object. For (Landroid/os/Bundle;)V it pushes this
     * and the Bundle; for ()V only this. It is only used with no parameters or a single object
     * parameter.
     */
    private static Asm.Body superCall(final String owner, final String name, final String desc) {
        return new Asm.Body() {
            public void emit(MethodVisitor mv) {
                mv.visitVarInsn(ALOAD, 0);
                if (desc.startsWith("(L")) {
                    mv.visitVarInsn(ALOAD, 1);
                }
                mv.visitMethodInsn(INVOKESPECIAL, owner, name, desc, false);
            }
        };
    }

    /**
     * Checks only containment, so order and extra calls are not tested; tests that need exact
     * order compare the whole list with assertEquals.
     */
    private static void assertCalls(List<String> calls, String... expected) {
        for (String call : expected) {
            assertTrue(call + " missing from " + calls, calls.contains(call));
        }
    }

    @Test
    public void activityLifecycleIsWrappedAndMissingMethodsAdded() {
        byte[] out = new Asm("com/example/MainActivity", "android/app/Activity")
                .method("onCreate", BUNDLE, superCall("android/app/Activity", "onCreate", BUNDLE)).rewrite();
        // subList(2, 3) pins only the third call of onCreate to startTraceActivity; the two calls
        // before it are not checked here.
        assertEquals(Collections.singletonList("ActivityInfo.startTraceActivity"),
                Asm.calls(out, "onCreate").subList(2, 3));
        assertCalls(Asm.calls(out, "onCreate"), "ActivityInfo.endTraceActivity", "android/app/Activity.onCreate");
        // The input class declares only onCreate, so onResume, onPause, onStop and finish must be
        // added by the rewriter, each with its hooks; onResume also calls the super method.
        assertCalls(Asm.calls(out, "onResume"), "ActivityInfo.resumeActivity", "android/app/Activity.onResume");
        assertCalls(Asm.calls(out, "onPause"), "ActivityInfo.pauseActivity", "ActivityInfo.endPauseActivity");
        assertCalls(Asm.calls(out, "onStop"), "ActivityInfo.stopActivity");
        assertCalls(Asm.calls(out, "finish"), "ActivityInfo.finishActivity");
        // The Instrumented annotation is expected on every rewritten Activity.
        assertTrue(Asm.annotations(out).contains("L" + Asm.EXT + "Instrumented;"));
    }

    @Test
    public void fragmentLifecycleGetsFragmentHooks() {
        byte[] out = new Asm("com/example/HomeFragment", "android/app/Fragment")
                .method("onCreate", BUNDLE, superCall("android/app/Fragment", "onCreate", BUNDLE)).rewrite();
        assertCalls(Asm.calls(out, "onCreate"), "ActivityInfo.startCreateFragment", "ActivityInfo.endCreateFragment",
                "android/app/Fragment.getActivity");
        assertCalls(Asm.calls(out, "onResume"), "ActivityInfo.startOnResumeFragment");
        assertCalls(Asm.calls(out, "setUserVisibleHint"), "ActivityInfo.startUserVisibleHint");
        // A Fragment must not get the Activity trace hook in any method of the class.
        assertFalse(Asm.calls(out, null).contains("ActivityInfo.startTraceActivity"));
    }

    @Test
    public void applicationStartIsReported() {
        byte[] out = new Asm("com/example/App", "android/app/Application")
                .method("onCreate", "()V", superCall("android/app/Application", "onCreate", "()V")).rewrite();
        assertCalls(Asm.calls(out, "onCreate"), "AppStateInfo.onCreateAppBegin", "AppStateInfo.onCreateAppEnd");
        assertCalls(Asm.calls(out, "attachBaseContext"), "AppStateInfo.attachBaseContextBegin", "AppStateInfo.attachBaseContextEnd");
        // Rewriting the output again must give identical bytes, so an already rewritten class is
        // left as it is.
        assertArrayEquals(out, Asm.rewrite(out));
    }

    @Test
    public void plainListenerClickIsReported() {
        byte[] out = new Asm("com/example/Click", "java/lang/Object", "android/view/View$OnClickListener")
                .method("onClick", "(Landroid/view/View;)V").rewrite();
        // onClick had no calls of its own, so the enter and end hooks are the whole list, in that
        // order.
        assertEquals(java.util.Arrays.asList("MethodInfo.onClickEventEnter", "MethodInfo.onClickEventEnd"),
                Asm.calls(out, "onClick"));
    }

    @Test
    public void activityImplementingListenerGetsBothHooks() {
        // An Activity that is also a click listener gets both jobs in one pass: click hooks in
        // onClick and the trace hook in the added onCreate.
        byte[] out = new Asm("com/example/ListActivity2", "android/app/Activity", "android/view/View$OnClickListener")
                .method("onClick", "(Landroid/view/View;)V").rewrite();
        assertCalls(Asm.calls(out, "onClick"), "MethodInfo.onClickEventEnter", "MethodInfo.onClickEventEnd");
        assertCalls(Asm.calls(out, "onCreate"), "ActivityInfo.startTraceActivity");
    }

    @Test
    public void eachWebViewKindReports() {
        // The classes below declare no methods, so the method that carries each hook must be one
        // the rewriter added.
        String[][] kinds = {
                // super class, method the hook lands in, expected call
                {"android/webkit/WebViewClient", "onPageFinished", "WebViewInstrumentation.onPageFinished"},
                {"androidx/webkit/WebViewClientCompat", "onPageFinished", "WebViewInstrumentation.onPageFinished"},
                {"android/webkit/WebChromeClient", "onProgressChanged", "WebViewInstrumentation.setProgressChanged"},
                {"android/webkit/WebView", "loadUrl", "WebViewInstrumentation.loadUrl"},
                {"com/uc/webview/export/WebViewClient", "onPageFinished", "UCWebViewInstrumentation.onPageFinished"},
                {"com/uc/webview/export/WebChromeClient", "onProgressChanged", "UCWebViewInstrumentation.setProgressChanged"},
                {"com/uc/webview/export/WebView", "loadUrl", "WebViewInstrumentation.loadUrl"},
                {"com/tencent/smtt/sdk/WebViewClient", "onPageFinished", "X5WebViewInstrumentation.onPageFinished"},
                {"com/tencent/smtt/sdk/WebChromeClient", "onProgressChanged", "X5WebViewInstrumentation.setProgressChanged"},
                {"com/tencent/smtt/sdk/WebView", "loadUrl", "WebViewInstrumentation.loadUrl"},
                {"com/alipay/mobile/nebula/webview/APWebChromeClient", "onProgressChanged", "UCWebViewInstrumentation.setProgressChanged"},
        };
        for (String[] kind : kinds) {
            // The super name's hashCode keeps class names apart; it can be negative, giving names
            // such as com/example/Web-123, which are still valid internal names.
            byte[] out = new Asm("com/example/Web" + kind[0].hashCode(), kind[0]).rewrite();
            assertCalls(Asm.calls(out, kind[1]), kind[2]);
        }
        // This client implements the APWebViewClient interface instead of extending a class, and
        // its own onReceivedSslError must get the UCWebViewInstrumentation hook.
        byte[] client = new Asm("com/example/ApClient", "java/lang/Object", "com/alipay/mobile/nebula/webview/APWebViewClient")
                .method("onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;"
                        + "Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V").rewrite();
        assertCalls(Asm.calls(client, "onReceivedSslError"), "UCWebViewInstrumentation.onReceivedSslError");
    }

    @Test
    public void handlerMessageIsWrapped() {
        byte[] out = new Asm("com/example/UiHandler", "android/os/Handler")
                .method("handleMessage", "(Landroid/os/Message;)V").rewrite();
        // handleMessage had no calls of its own, so begin and end are the only two calls, in that
        // order.
        assertEquals(java.util.Arrays.asList("AsynchronousInstrumentation.handlerMessageBegin",
                "AsynchronousInstrumentation.handlerMessageEnd"), Asm.calls(out, "handleMessage"));
    }

    @Test
    public void viewPagerPageSelectionIsWrapped() {
        // The class name alone selects this job: the class is android/support/v4/view/ViewPager
        // itself.
        byte[] out = new Asm("android/support/v4/view/ViewPager", "android/view/ViewGroup")
                .method("dispatchOnPageSelected", "(I)V").rewrite();
        assertEquals(java.util.Arrays.asList("MethodInfo.onPageSelectedEnter", "MethodInfo.onPageSelectedEnd"),
                Asm.calls(out, "dispatchOnPageSelected"));
    }

    @Test
    public void protobufWriteIsWrapped() {
        // A GeneratedMessageV3 subclass has writeTo(CodedOutputStream) wrapped by begin and end.
        byte[] out = new Asm("com/example/Msg", "com/google/protobuf/GeneratedMessageV3")
                .method("writeTo", "(Lcom/google/protobuf/CodedOutputStream;)V").rewrite();
        assertEquals(java.util.Arrays.asList("ProtobufInstrumentation.writeToBegin", "ProtobufInstrumentation.writeToEnd"),
                Asm.calls(out, "writeTo"));
    }

    @Test
    public void tradeClientMethodsAreWrapped() {
        // The class name javaclient/TradeClient selects the job; send, empty before, gets
        // methodEnter then methodExit.
        byte[] out = new Asm("javaclient/TradeClient", "java/lang/Object").method("send", "()V").rewrite();
        assertEquals(java.util.Arrays.asList("TradeInstrumentation.methodEnter", "TradeInstrumentation.methodExit"),
                Asm.calls(out, "send"));
    }

    @Test
    public void reactRootViewTouchIsReported() {
        byte[] out = new Asm("com/facebook/react/ReactRootView", "android/widget/FrameLayout")
                .method("onInterceptTouchEvent", "(Landroid/view/MotionEvent;)Z").rewrite();
        // The boolean onInterceptTouchEvent gets a single onTouchEvent report and no end call.
        assertEquals(Collections.singletonList("ReactNativeInstrumentation.onTouchEvent"),
                Asm.calls(out, "onInterceptTouchEvent"));
    }

    @Test
    public void ohosAbilitySliceInExperimentalMode() {
        // Restarts the agent with COMPILE_ENVIRONMENT set to ohos so that AbilitySlice subclasses
        // are handled.
        Asm.agent(Collections.singletonMap("COMPILE_ENVIRONMENT", "ohos"));
        try {
            byte[] out = new Asm("com/example/MainSlice", "ohos/aafwk/ability/AbilitySlice")
                    .method("onActive", "()V").rewrite();
            assertCalls(Asm.calls(out, "onActive"), "AbilityInfo.startOnActiveAbilitySlice", "AbilityInfo.endOnActiveAbilitySlice");
            assertCalls(Asm.calls(out, "onStop"), "AbilityInfo.startStopAbilitySlice");
            // Ability slices get their own hooks and never the Activity trace hook.
            assertFalse(Asm.calls(out, null).contains("ActivityInfo.startTraceActivity"));
            // Registered as a custom activity class, a subclass of MainSlice gets slice hooks and
            // reaches its ability through MainSlice.getAbility.
            MyPremain.customActivityClasses.add("com/example/DetailSlice");
            byte[] sub = new Asm("com/example/DetailSlice", "com/example/MainSlice").rewrite();
            assertCalls(Asm.calls(sub, "onActive"), "com/example/MainSlice.getAbility", "AbilityInfo.startOnActiveAbilitySlice");
        } finally {
            // Cleared before the restart, so DetailSlice does not count as custom in later tests.
            MyPremain.customActivityClasses.clear();
            Asm.agent(null);
        }
    }

    @Test
    public void agentClassIsAnnotated() {
        byte[] out = new Asm("com/rennoria/sdk/agent/Agent", "java/lang/Object").rewrite();
        // The same ClassRewriter annotation AntAgentTest expects when the Agent class comes from a
        // jar.
        assertTrue(Asm.annotations(out).contains("L" + Asm.EXT + "ClassRewriter;"));
    }

    @Test
    public void typeMapRewritesCallSites() {
        byte[] out = new Asm("com/example/Net", "java/lang/Object").method("open", "(Ljava/net/URL;)Ljava/net/URLConnection;",
                new Asm.Body() {
                    public void emit(MethodVisitor mv) {
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "()Ljava/net/URLConnection;", false);
                        mv.visitInsn(POP);
                    }
                }).rewrite();
        // The URL.openConnection call site is redirected to owner
        // com/rennoria/sdk/agent/business/util/URLConnectionOpen under the same name.
        assertCalls(Asm.calls(out, "open"), "com/rennoria/sdk/agent/business/util/URLConnectionOpen.openConnection");
    }

    /** new Object[]{a1, a1, a1}, dropped: it needs four stack slots. */
    private static void threeInArray(MethodVisitor mv) {
        // Stack trace: ICONST_3 [n], ANEWARRAY [arr], then each round DUP [arr, arr], index [arr,
        // arr, i], ALOAD 1 [arr, arr, i, a1], AASTORE back to [arr]. The peak is four slots, so
        // any method holding this sequence must declare a max stack of at least four.
        mv.visitInsn(ICONST_3);
        mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
        for (int i = 0; i < 3; i++) {
            mv.visitInsn(DUP);
            // ICONST_0 + i gives ICONST_0, ICONST_1 and ICONST_2, since those opcodes are
            // consecutive.
            mv.visitInsn(ICONST_0 + i);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitInsn(AASTORE);
        }
        // Leaves the stack empty, so the return method() appends follows on a clean stack.
        mv.visitInsn(POP);
    }

    @Test
    public void rewrittenMethodsDeclareTheStackTheyNeed() throws Exception {
        byte[] out = new Asm("com/example/Calls", "java/lang/Object", V1_7)
                .method("sql", "(Landroid/database/sqlite/SQLiteDatabase;)V", new Asm.Body() {
                    public void emit(MethodVisitor mv) {
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitLdcInsn("DELETE FROM t");
                        mv.visitMethodInsn(INVOKEVIRTUAL, "android/database/sqlite/SQLiteDatabase", "execSQL", "(Ljava/lang/String;)V", false);
                        // After the execSQL call is rewritten, the method still needs four slots
                        // here, so the stack it declares must cover this sequence as well as the
                        // inserted code.
                        threeInArray(mv);
                    }
                })
                .method("caught", "(Ljava/lang/String;)V", new Asm.Body() {
                    public void emit(MethodVisitor mv) {
                        // A try/catch whose handler starts with the exception on the stack, pops
                        // it, then runs threeInArray, so the handler also peaks at four slots.
                        Label start = new Label(), end = new Label(), handler = new Label(), done = new Label();
                        Object[] locals = {"com/example/Calls", "java/lang/String"};
                        // ASM needs visitTryCatchBlock before the labels it names are visited.
                        mv.visitTryCatchBlock(start, end, handler, "java/lang/RuntimeException");
                        mv.visitLabel(start);
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "length", "()I", false);
                        mv.visitInsn(POP);
                        mv.visitLabel(end);
                        mv.visitJumpInsn(GOTO, done);
                        mv.visitLabel(handler);
                        // Handler frame: locals this and the String, stack holding only the caught
                        // RuntimeException.
                        mv.visitFrame(F_NEW, 2, locals, 1, new Object[]{"java/lang/RuntimeException"});
                        mv.visitInsn(POP);
                        threeInArray(mv);
                        mv.visitLabel(done);
                        // Both paths meet at done with the two locals and an empty stack; method()
                        // then appends RETURN.
                        mv.visitFrame(F_NEW, 2, locals, 0, new Object[0]);
                    }
                }).rewrite();
        assertCalls(Asm.calls(out, "sql"), "SQLiteInstrumentation.execSQL");
        ClassNode node = new ClassNode();
        // Read back with org.objectweb.asm, not the com.rennoria copy that wrote the bytes.
        new org.objectweb.asm.ClassReader(out).accept(node, 0);
        for (MethodNode method : node.methods) {
            try {
                // The Analyzer simulates each method within its declared max stack and locals; a
                // method that needs more raises AnalyzerException, which becomes a failure naming
                // the method.
                new Analyzer<>(new BasicInterpreter()).analyze(node.name, method);
            } catch (AnalyzerException e) {
                fail(method.name + ": " + e.getMessage());
            }
        }
    }
}
