package android.os;

/** Compile-time stand-in for the Android SDK class; never packed into a jar. */
public final class Bundle {
}
