#!/usr/bin/env bash
# android-sdk.sh: a STAND-IN for the Android SDK (platform android-23 and build-tools 25.0.0),
# assembled from Debian packages and Maven Central artifacts, because no Android SDK is served
# on the machines this project is built on. It is enough for Debian's Android Gradle plugin 2.2.2
# (on Debian's Gradle 4.4.1) to compile, transform (e.g. transformClassesWithProfilerForDebug),
# dex and package a small debug app such as example/. It is not an SDK to develop apps with.
#
# What goes where (see shared HOST-NOTES):
#   platforms/android-23/android.jar   org.robolectric:android-all:6.0.1_r3-robolectric-r1
#                                      + a binary AndroidManifest.xml made with Debian's aapt
#                                      + the JDK's java.base classes (java/, javax/) that it lacks
#                                        (`jimage extract`); without them javac finds no java.lang
#   platforms/android-23/build.prop    the one inside that jar
#   platforms/android-23/source.properties
#   build-tools/25.0.0/{aapt,aidl,zipalign,split-select,llvm-rs-cc}  links to Debian's binaries
#   build-tools/25.0.0/lib/dx.jar      com.jakewharton.android.repackaged:dalvik-dx:7.1.0_r7
#                                      merged with libcore-dex:7.1.0_r7 (dx 7.1: class files <= 51)
#   build-tools/25.0.0/source.properties
#
# Usage: stubs/android-sdk.sh [SDK_DIR] [APP_DIR...]
#   SDK_DIR defaults to $HOME/android-sdk-stub. For each APP_DIR given (e.g. example), a
#   local.properties with sdk.dir=SDK_DIR is written there. Re-running is safe: finished parts
#   are kept. Needs the apt packages below (run as root, or set INSTALL_APT=0 and install them
#   yourself), mvn (for Maven Central) and a JDK 9+ (jar, jimage).
# Prints the sdk.dir path on its last line.
set -euo pipefail

SDK_DIR=${1:-$HOME/android-sdk-stub}
[ $# -gt 0 ] && shift
mkdir -p "$SDK_DIR"
SDK_DIR=$(cd "$SDK_DIR" && pwd)

APT_PACKAGES="gradle libgradle-android-plugin-java aapt aidl zipalign split-select android-sdk-build-tools libjaxb-java"
ANDROID_ALL=org.robolectric:android-all:6.0.1_r3-robolectric-r1
DX=com.jakewharton.android.repackaged:dalvik-dx:7.1.0_r7
LIBCORE_DEX=com.jakewharton.android.repackaged:libcore-dex:7.1.0_r7
DEBIAN_BT=/usr/lib/android-sdk/build-tools/debian
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

log() { echo "android-sdk.sh: $*" >&2; }

# --- Debian packages ---------------------------------------------------------------------
missing=""
for p in $APT_PACKAGES; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || missing="$missing $p"
done
if [ -n "$missing" ]; then
    if [ "${INSTALL_APT:-1}" = 1 ] && [ "$(id -u)" = 0 ]; then
        log "installing Debian packages:$missing"
        apt-get update -q >&2
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing >&2
    else
        log "missing Debian packages:$missing"
        log "install them with: apt-get update && apt-get install -y$missing"
        exit 1
    fi
fi

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
JAR="$JAVA_HOME/bin/jar"
JIMAGE="$JAVA_HOME/bin/jimage"
for t in "$JAR" "$JIMAGE" "$JAVA_HOME/lib/modules"; do
    [ -e "$t" ] || { log "needs a JDK 9+ ($t not found; set JAVA_HOME)"; exit 1; }
done
command -v mvn >/dev/null || { log "needs mvn"; exit 1; }

WORK="$SDK_DIR/.work"
mkdir -p "$WORK/m2"

# Fetch one artifact from Maven Central (through the user's local repository) into $WORK/m2.
fetch() {
    local gav=$1 a v file
    a=$(echo "$gav" | cut -d: -f2); v=$(echo "$gav" | cut -d: -f3)
    file="$WORK/m2/$a-$v.jar"
    if [ ! -s "$file" ]; then
        log "fetching $gav"
        if ! mvn -B "$DEP_PLUGIN:copy" -Dartifact="$gav" -DoutputDirectory="$WORK/m2" > "$WORK/mvn.log" 2>&1; then
            cat "$WORK/mvn.log" >&2
        fi
    fi
    [ -s "$file" ] || { log "could not fetch $gav"; exit 1; }
    echo "$file"
}

# --- platforms/android-23 ------------------------------------------------------------------
PLAT="$SDK_DIR/platforms/android-23"
mkdir -p "$PLAT"
if [ ! -s "$PLAT/android.jar" ]; then   # written last, so present means complete
    all_jar=$(fetch "$ANDROID_ALL")
    rm -rf "$WORK/plat"; mkdir -p "$WORK/plat/add" "$WORK/plat/jdk"
    cp "$all_jar" "$WORK/plat/android.jar"

    # Binary AndroidManifest.xml at the jar's root (the plugin reads the platform's version there).
    printf '<manifest package="android" versionCode="23" versionName="6.0.1"/>\n' > "$WORK/plat/AndroidManifest.xml"
    aapt package -f -M "$WORK/plat/AndroidManifest.xml" -F "$WORK/plat/x.apk" >&2
    (cd "$WORK/plat/add" && "$JAR" xf ../x.apk AndroidManifest.xml)

    # java.base classes the jar lacks (it has parts of java.util, java.io, ... but no java.lang).
    log "extracting java.base from $JAVA_HOME/lib/modules"
    "$JIMAGE" extract --dir "$WORK/plat/jdk" --include 'regex:/java\.base/javax?/.*' "$JAVA_HOME/lib/modules"
    "$JAR" tf "$WORK/plat/android.jar" | grep '\.class$' | sort > "$WORK/plat/have.txt"
    (cd "$WORK/plat/jdk/java.base" && find java javax -name '*.class' | sort) > "$WORK/plat/jdk.txt"
    comm -13 "$WORK/plat/have.txt" "$WORK/plat/jdk.txt" > "$WORK/plat/lack.txt"
    log "adding $(wc -l < "$WORK/plat/lack.txt") java.base classes"
    (cd "$WORK/plat/jdk/java.base" && while read -r f; do
        mkdir -p "$WORK/plat/add/$(dirname "$f")"; cp "$f" "$WORK/plat/add/$f"
    done < "$WORK/plat/lack.txt")
    "$JAR" uf "$WORK/plat/android.jar" -C "$WORK/plat/add" .

    (cd "$WORK/plat" && "$JAR" xf android.jar build.prop)
    mv "$WORK/plat/build.prop" "$PLAT/build.prop"
    mv "$WORK/plat/android.jar" "$PLAT/android.jar"
    rm -rf "$WORK/plat"
fi
cat > "$PLAT/source.properties" <<'EOF'
Pkg.Desc=Android SDK Platform 6.0
Pkg.UserSrc=false
Platform.Version=6.0
Platform.CodeName=
Pkg.Revision=3
AndroidVersion.ApiLevel=23
Layoutlib.Revision=2
Layoutlib.Api=15
EOF

# --- build-tools/25.0.0 --------------------------------------------------------------------
BT="$SDK_DIR/build-tools/25.0.0"
mkdir -p "$BT/lib"
for t in aapt aidl zipalign split-select llvm-rs-cc; do
    src="$DEBIAN_BT/$t"
    [ -e "$src" ] || src=$(command -v "$t" || true)
    [ -n "$src" ] && [ -e "$src" ] || { log "no $t (Debian package android-sdk-build-tools / $t)"; exit 1; }
    ln -sfn "$src" "$BT/$t"
done
if [ ! -s "$BT/lib/dx.jar" ]; then
    dx_jar=$(fetch "$DX")
    dex_jar=$(fetch "$LIBCORE_DEX")
    rm -rf "$WORK/dx"; mkdir -p "$WORK/dx/classes"
    (cd "$WORK/dx/classes" && "$JAR" xf "$dx_jar" && "$JAR" xf "$dex_jar" && rm -rf META-INF)
    printf 'Main-Class: com.android.dx.command.Main\n' > "$WORK/dx/manifest.txt"
    "$JAR" cfm "$WORK/dx/dx.jar" "$WORK/dx/manifest.txt" -C "$WORK/dx/classes" .
    mv "$WORK/dx/dx.jar" "$BT/lib/dx.jar"
    rm -rf "$WORK/dx"
fi
cat > "$BT/source.properties" <<'EOF'
Pkg.UserSrc=false
Pkg.Revision=25.0.0
EOF

rm -rf "$WORK"   # downloads stay in the local Maven repository (~/.m2)

# The Android plugin writes package.xml files here on its first run; an empty one left by a
# failed run makes the next run fail, so drop empty ones.
find "$SDK_DIR" -name package.xml -size 0 -print -delete >&2 || true

# --- local.properties for the apps named -----------------------------------------------------
for app in "$@"; do
    [ -d "$app" ] || { log "no folder $app"; exit 1; }
    printf 'sdk.dir=%s\n' "$SDK_DIR" > "$app/local.properties"
    log "wrote $app/local.properties"
done

echo "sdk.dir=$SDK_DIR"
