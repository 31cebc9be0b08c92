/*
 * Exercises the calls outside code makes: ReWriter.agentmain, isInstrumentable, visitClassBytes
 * and createVisitor, and CompileContext.parseJson. The ReWriter test starts the agent with its own
 * options, so after each test the agent is started again with no options.
 */
package com.fentalix;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.rennoria.compile.Asm;
import com.rennoria.compile.ClassWriteDispatcher;
import com.rennoria.compile.CompileContext;
import com.rennoria.compile.MyPremain;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The public calls other programs make: the ReWriter facade and CompileContext.parseJson.
 */
public class LibraryCallsTest {

    @After
    public void reset() {
        // Restarts the agent with no options, so the options one test passed are not in force in
        // the next.
        Asm.agent(null);
    }

    @Test
    public void reWriterForwardsToTheAgent() {
        Map options = new HashMap();
        // assertFalse below expects MyPremain.webViewEnabled to be off once these exclude options
        // are applied.
        options.put(ReWriter.COMPILE_EXCLUDE, new String[]{"webview", "packages:com/example/skip"});
        options.put(ReWriter.LEVEL, "debug");
        ReWriter.agentmain(Asm.PROJECT.getPath(), options);
        assertFalse(MyPremain.webViewEnabled);

        // isInstrumentable takes a dotted name and package prefixes to skip: a blank prefix is
        // expected to exclude nothing, a matching prefix excludes, and android/app/Activity is
        // refused even with a null list.
        assertTrue(ReWriter.isInstrumentable("com.example.Main", new String[]{" ", "com.example.skip"}));
        assertFalse(ReWriter.isInstrumentable("com.example.skip.Main", new String[]{"com.example.skip"}));
        assertFalse(ReWriter.isInstrumentable("android/app/Activity", null));

        // The same Activity bytes go through the static facade and then through a dispatcher from
        // createVisitor; each result must call resumeActivity in onResume.
        byte[] activity = new Asm("com/example/Main", "android/app/Activity").method("onResume", "()V").bytes();
        byte[] out = ReWriter.visitClassBytes(new ByteArrayInputStream(activity));
        assertTrue(Asm.calls(out, "onResume").contains("ActivityInfo.resumeActivity"));

        // createVisitor returns Object; the cast shows that it hands back a ClassWriteDispatcher.
        Object visitor = ReWriter.createVisitor(Collections.singletonMap("debug", "true"));
        byte[] again = ((ClassWriteDispatcher) visitor).visitClassBytes(new ByteArrayInputStream(activity));
        assertTrue(Asm.calls(again, "onResume").contains("ActivityInfo.resumeActivity"));
    }

    @Test
    public void parseJsonReadsOneDocument() {
        JsonElement value = CompileContext.parseJson(new StringReader("{\"a\": [1, 2]}"));
        assertEquals(2, value.getAsJsonObject().getAsJsonArray("a").size());
        // Empty input is expected to give JsonNull rather than an error.
        assertEquals(JsonNull.INSTANCE, CompileContext.parseJson(new StringReader("")));
        try {
            CompileContext.parseJson(new StringReader("{} trailing"));
            fail("trailing text must be refused");
        } catch (JsonSyntaxException expected) {
            // refused
        }
        // A leading null is expected to return JsonNull with the text after it not read, unlike
        // the object followed by trailing text above.
        assertEquals(JsonNull.INSTANCE, CompileContext.parseJson(new StringReader("null {}")));
    }
}
