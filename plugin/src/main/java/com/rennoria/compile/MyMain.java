/*
 * Rewrites class files and jars in place: class bytes go through ClassWriteDispatcher.transform,
 * and each result is written back over the original file. The entry points hookLocalJar, hookJars
 * and hookSimpleJar send each path either to whole-jar rewriting (startHookJar) or to per-class
 * rewriting (hookClasses, then startHookClass). The static hookedPaths list is shared by these
 * entry points so that a recorded path is not processed twice. The static classFiles list is
 * filled by the recursive collectClassFiles and cleared by hookClasses, and the static log is
 * reassigned by most entry points.
 */
package com.rennoria.compile;

import com.rennoria.compile.util.Logger2;
import com.rennoria.compile.util.SystemErrLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Hook Class & Jar.
 * 
 */
public class MyMain {

	/* Project root path */
	private static final String projectPath = MyPremain.getProjectPath();

	/**
	 * Filled by the recursive collectClassFiles and cleared by hookClasses before each walk, so it
	 * only holds the files of the most recent directory.
	 */
	private static ArrayList classFiles = new ArrayList();

	private static Logger2 log = new SystemErrLog(new HashMap());

	/*
	 * Record the paths which have been hooked, so that each one is hooked only
	 * once.
	 */
	private static ArrayList hookedPaths = new ArrayList();

	public MyMain() {
	}

	/**
	 * Hook local jar files and class directories.
	 * 
	 * @param files
	 *            the hooking file collection to be hooked
	 */
	public static void hookLocalJar(Collection files) {
		log = MyPremain.getLog();
		Iterator it = files.iterator();
		while (it.hasNext()) {
			File file = (File) it.next();
			String absolutePath = file.getAbsolutePath();
			// Backslashes become forward slashes so that the "/bin/" test and the hookedPaths
			// lookup see one form, e.g. C:\app\bin\x.jar becomes C:/app/bin/x.jar.
			if (absolutePath.contains("\\")) {
				absolutePath = absolutePath.replace("\\", "/");
			}
			if (!hookedPaths.contains(absolutePath)) {
				hookedPaths.add(absolutePath);
				// A jar under /bin/ is fully rewritten, and anything else under /bin/ is walked as
				// a class directory. Paths outside /bin/ are treated as the agent jar, where only
				// the Agent class is transformed.
				if (absolutePath.contains("/bin/")) {
					if (absolutePath.endsWith(".jar")) {
						startHookJar(file, log, false);
					} else {
						hookClasses(file, log);
					}
				} else {
					startHookJar(file, log, true);
				}
			}
		}
	}

	/**
	 * Under an ant build, copies the jar to a time-stamped path derived from
	 * {@code sourceDir} and hooks the copy.
	 * 
	 * @param destDir
	 *            the jar to copy
	 * @param sourceDir
	 *            the path the copy's name is derived from
	 * @return the hooked copy, or {@code destDir} if nothing was copied
	 */
	public static File hookLocalJar(File destDir, String sourceDir) {
		String absolutePath = destDir.getAbsolutePath();
		File targetFile = destDir;
		// Outside an ant build, or for a path already recorded, the input file is returned
		// untouched; only the non-ant case is logged.
		if (!MyPremain.isAntAssemble() || hookedPaths.contains(absolutePath)) {
			if (!MyPremain.isAntAssemble()) {
				log = new SystemErrLog(Collections.emptyMap());
				log.error("ORC Not Ant Compile");
			}
			return targetFile;
		}
		hookedPaths.add(absolutePath);
		log = MyPremain.getLog();
		String curTime = String.valueOf(System.currentTimeMillis());
		// The copy's name is sourceDir with ".jar" replaced by the hash code h of the current
		// millisecond string, then ".jar" appended, e.g. "lib/a.jar" becomes "lib/a" + h + ".jar".
		String toJar = sourceDir.replace(".jar", String.valueOf(curTime.hashCode())) + ".jar";
		File toFile = new File(toJar);
		try {
			File file = destDir;
			File toDir = toFile;
			// An existing file at the target name is deleted and recreated empty before the copy
			// overwrites it.
			if (toDir.exists()) {
				toDir.delete();
				toDir.createNewFile();
			}
			FileInputStream fis = new FileInputStream(file);
			FileOutputStream fos = new FileOutputStream(toDir);
			FileChannel in = fis.getChannel();
			FileChannel out = fos.getChannel();
			// The copy is made first so that startHookJar rewrites the copy and destDir keeps its
			// original bytes.
			in.transferTo(0, in.size(), out);
			fis.close();
			in.close();
			fos.close();
			out.close();
			startHookJar(toFile, log, false);
			// Set whenever copying finished without an exception, whatever startHookJar returned.
			targetFile = toFile;
		} catch (Exception e) {
			log.error("ORA Exception", e);
		}
		return targetFile;
	}

	/**
	 * Treats the given file as a class directory: hookClasses collects and rewrites every eligible
	 * .class file under it.
	 */
	public static void hookSimpleJar(File jarFile) {
		log = MyPremain.getLog();
		hookClasses(jarFile, log);
	}

	/**
	 * Hooks a class or jar file from a build output folder, once per path.
	 * 
	 */
	public static void hookJars(File jarFile, Logger2 log) {
		File file = jarFile;
		boolean startHook = false;
		String jarPath = file.getAbsolutePath();
		if (jarPath.contains("\\")) {
			jarPath = jarPath.replace("\\", "/");
		}
		// Only regular files that have not been seen and lie under /bin/, /build/ or /ant-build/
		// are recorded and hooked; directories never are.
		if (!file.isDirectory() && !hookedPaths.contains(jarPath)) {
			if (jarPath.contains("/bin/") || jarPath.contains("/build/") || jarPath.contains("/ant-build/")) {
				startHook = true;
				hookedPaths.add(jarPath);
			} else {
				startHook = false;
			}
		} else {
			startHook = false;
		}
		if (!startHook) {
			return;
		}
		String path = jarFile.getAbsolutePath().trim();
		// Outside ant builds, a .class file is rewritten on its own, a .jar is rewritten fully,
		// and other files are only logged. Under ant, every file goes to startHookJar.
		if (!MyPremain.isAntAssemble()) {
			if (path.endsWith(".class")) {
				boolean ok = startHookClass(jarFile, log);
				if (!ok) {
					log.error("Gradle --  Hook exception : " + path);
				}
			} else if (path.endsWith(".jar")) {
				boolean ok = startHookJar(jarFile, log, false);
				if (!ok) {
					log.error("Gradle --  Hook exception : " + path);
				} else {
					log.debug("Gradle --  Finish : " + path);
				}
			} else {
				log.debug("Gradle -- Other file:" + path);
			}
		} else {
			boolean ok = startHookJar(jarFile, log, false);

			if (!ok) {
				log.error("Ant --  Hook exception : " + path);

			} else {
				log.debug("Ant --  Finish : " + path);

			}

		}

	}

	/**
	 * Rebuilds the jar in memory entry by entry, then deletes the file on disk and writes the new
	 * bytes in its place. Any entry whose transform yields null or empty bytes is copied
	 * unchanged. The method returns false if the delete leaves the file in place or any exception
	 * occurs.
	 */
	public static boolean startHookJar(File jarFile, Logger2 log2, boolean isAgentJar) {
		log2.error("BHJ : " + jarFile.getAbsolutePath());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean hasAgent = false;
		ZipFile zipFile = null;
		try {
			JarOutputStream jos = new JarOutputStream(baos);
			zipFile = new ZipFile(jarFile);

			// Each entry gets a fresh JarEntry built from its name alone, so the output carries
			// names and contents only.
			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				InputStream inputStream = zipFile.getInputStream(entry);

				String zipEntryName = entry.getName();

				jos.putNextEntry(new JarEntry(zipEntryName));

				BufferedInputStream bis = new BufferedInputStream(inputStream);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				int len = -1;
				// Each entry is fully buffered, because the transformer takes a whole byte array.
				while ((len = bis.read(buf)) != -1) {
					bao.write(buf, 0, len);
				}

				byte[] transformed = null;
				if (isAgentJar) {
					if (zipEntryName.equals("com/rennoria/sdk/agent/Agent.class")) {
						ClassWriteDispatcher cv = new ClassWriteDispatcher(log2);
						transformed = cv.transform(bao.toByteArray());
						hasAgent = true;
					}
				} else {
					// Classes under com/rennoria/ are left alone except the Agent class, and
					// android/support/ classes are always copied as they are.
					if (zipEntryName.startsWith("com/rennoria/")) {
						if (zipEntryName.equals("com/rennoria/sdk/agent/Agent.class")) {
							ClassWriteDispatcher cv = new ClassWriteDispatcher(log2);
							transformed = cv.transform(bao.toByteArray());
							hasAgent = true;
						}
					} else if (!zipEntryName.startsWith("android/support/")) {
						if (zipEntryName.endsWith(".class")) {
							ClassWriteDispatcher cv = new ClassWriteDispatcher(log2);
							transformed = cv.transform(bao.toByteArray());
						}
					}
				}

				bis.close();
				inputStream.close();

				if (transformed != null && transformed.length > 0) {
					jos.write(transformed);
					jos.flush();
				} else {
					log2.debug("No need to hook:" + zipEntryName);
					transformed = bao.toByteArray();
					jos.write(transformed);
				}
				bao.flush();
				bao.close();
			}

			if (isAgentJar && !hasAgent) {
				log2.error("ORSDK Fail : CNFA");
			}

			jos.flush();
			jos.close();
			zipFile.close();
			// An agent jar without the Agent class is left on disk untouched, yet the method still
			// returns true.
			if ((isAgentJar && hasAgent) || !isAgentJar) {
				jarFile.setWritable(true);
				jarFile.delete();
				if (jarFile.exists()) {
					log2.error("CND " + jarFile.getAbsolutePath());
					return false;
				}
				FileOutputStream fos = new FileOutputStream(jarFile.getAbsolutePath());
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();
			}

			baos.close();
			return true;
		} catch (Exception e) {
			log2.error("ORSDK -- Fail", e);
			e.printStackTrace();
			return false;
		} finally {
			// Closing the zip file also closes an entry stream left open by a failure.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Reads the whole class file and transforms it. A non-null result replaces the file; a null
	 * result leaves it as is and still returns true. The dispatcher receives a new SystemErrLog,
	 * while read and write errors are reported through log2.
	 */
	public static boolean startHookClass(File classFile, Logger2 log2) {
		log = log2;
		log = new SystemErrLog(new HashMap());
		boolean isDone = false;

		try {
			FileInputStream classFileInputStream = new FileInputStream(classFile);
			BufferedInputStream bis = new BufferedInputStream(classFileInputStream);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = -1;
			while ((len = bis.read(buf)) != -1) {
				bao.write(buf, 0, len);
				bao.flush();
			}

			classFileInputStream.close();
			bis.close();
			ClassWriteDispatcher cv = new ClassWriteDispatcher(log);
			byte[] transformed = cv.transform(bao.toByteArray());
			bao.close();

			if (transformed != null) {
				classFile.delete();
				if (classFile.exists()) {
					log2.error("CND " + classFile.getAbsolutePath());
					return false;
				}

				FileOutputStream fos = new FileOutputStream(classFile);
				fos.write(transformed);
				fos.flush();
				fos.close();
			}
			isDone = true;
			return isDone;
		} catch (FileNotFoundException e) {
			log2.error("BE", e);
		} catch (IOException e) {
			log2.error("BE", e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Recursively adds the files to be hooked to the shared classFiles list, which the nested
	 * calls also fill, so their return values are not needed. Returns null when given something
	 * that is not a directory.
	 */
	private static ArrayList collectClassFiles(final File files, final Logger2 log) {
		if (!files.isDirectory()) {
			log.error("ORSDK CPE");
			return null;
		}
		for (File file : files.listFiles()) {

			if (file.isDirectory()) {
				collectClassFiles(file, log);
			} else {
				String classFileName = file.getName();
				// Non-class files, R.class and any name containing "R$" are skipped, e.g.
				// R$string.class and also MyR$1.class.
				if (!classFileName.endsWith(".class") || classFileName.equals("R.class")
						|| classFileName.contains("R$")) {
					continue;
				}
				classFiles.add(file.getAbsoluteFile());
			}
		}
		return classFiles;
	}

	public static void hookClasses(File classFilePath, final Logger2 log) {
		boolean done = false;
		classFiles.clear();
		ArrayList classFiles = collectClassFiles(classFilePath, log);
		File file;
		// A non-directory (null) or a directory with no eligible classes is logged and nothing is
		// rewritten.
		if (classFiles == null || classFiles.size() <= 0) {
			log.error("ORSDK FCFE");
			return;
		}
		// Stops at the first class that fails, and classFilePath is reassigned so that the log
		// names the failing file instead of the directory.
		for (Iterator localIterator = classFiles.iterator(); localIterator.hasNext();) {
			file = (File) localIterator.next();
			done = startHookClass(file, log);
			if (!done) {
				classFilePath = file;
				break;
			}
		}
		if (!done) {
			log.error("ORSDK hook exception : " + classFilePath.getAbsolutePath());
		} else {
			log.error("ORSDK finish : " + classFilePath.getAbsolutePath());
		}

	}

	/**
	 * Writes the bytes to /root/class/ followed by name, creating any missing parent directories;
	 * exceptions are only printed.
	 */
	public static void write2File(String name, byte[] b) {

		String path = "/root/class/" + name;
		File annotationFile = new File(path);
		try {
			File p = new File(annotationFile.getParent());
			p.mkdirs();
			FileOutputStream fos = new FileOutputStream(annotationFile);
			fos.write(b);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
