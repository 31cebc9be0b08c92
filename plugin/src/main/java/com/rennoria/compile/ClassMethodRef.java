package com.rennoria.compile;

/**
 * A method named by owner, name and descriptor, written "a/B.m(I)V" in type_map.properties.
 */
public final class ClassMethodRef {
    private final String className;
    private final String methodName;
    private final String methodDesc;

    public ClassMethodRef(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    /**
     * The owner ends at the last "." before the descriptor, e.g. "a/B.m(I)V" gives a/B, m, (I)V.
     */
    public static ClassMethodRef parse(String ref) {
        int descStart = ref.indexOf('(');
        int nameStart = ref.lastIndexOf('.', descStart);
        return new ClassMethodRef(ref.substring(0, nameStart), ref.substring(nameStart + 1, descStart),
                ref.substring(descStart));
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }
}
