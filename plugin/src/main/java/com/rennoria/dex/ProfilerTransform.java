package com.rennoria.dex;

import com.google.common.io.ByteStreams;
import com.rennoria.compile.ClassWriteDispatcher;
import com.rennoria.compile.util.SystemErrLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The transform for Profiler gradle plugin , the transform will be used to
 * instrument every class bytecode on build
 */
public class ProfilerTransform extends BytecodeTransform {

    /**
     * Create Profiler gradle transform
     *
     * @param agentPath path passed to the instrumentation agent.
     */
    public ProfilerTransform(String agentPath) {
        // "profiler" is the name getName reports for this transform.
        super("profiler", agentPath);
    }

    @Override
    protected void transformClass(InputStream input, OutputStream output) throws IOException {
        // The class is read whole first: a read error fails the copy, and a failed rewrite still
        // has the whole class to write unchanged.
        byte[] original = ByteStreams.toByteArray(input);
        // Each class gets a new dispatcher with an empty config map.
        try {
            Map<String, Object> configMap = new HashMap<String, Object>();
            SystemErrLog logger = new SystemErrLog(configMap);
            byte[] bytes = new ClassWriteDispatcher(logger).visitClassBytes(new ByteArrayInputStream(original));
            if(bytes == null){
                output.write(original);
            } else {
                output.write(bytes);
                output.flush();
            }
        } catch(Throwable t){
            System.err.println("blugin error:"+t.toString());
            output.write(original);
        }
    }

}
