#!/usr/bin/env python3
"""The Android part of the Maven build (run by maven-antrun in generate-sources).

Unpacks the AARs' classes onto the class path, merges the manifests, rewrites copies of the AAR
resources that Debian's aapt (v1) cannot read, runs aapt over the app's and the libraries'
resources, writes com.antiland.R plus one thin R class per library package, and writes the
test_config.properties through which Robolectric finds the merged manifest and resources.
Argument: the class path of the manifest merger.
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
PKG = "com.antiland"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAIN = os.path.join(BASE, "src/main")


def unpack(aar_dir, out_dir, classes_dir):
    for aar in sorted(glob.glob(os.path.join(T, aar_dir, "*.aar"))):
        dest = os.path.join(T, out_dir, os.path.basename(aar)[:-4])
        if os.path.isdir(dest):
            continue
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir)
    return sorted(glob.glob(os.path.join(T, out_dir, "*")))


def framework_names():
    cache = os.path.join(T, "framework-names.txt")
    if not os.path.exists(cache):
        out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
        names = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+)", out))
        with open(cache, "w") as f:
            f.write("\n".join(sorted(names)))
    with open(cache) as f:
        return set(f.read().split())


def fix_values(text, known):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        body = re.sub(r"<attr ([^>]*?)name=\"android:(\w+)\"([^>]*?)/>",
                      lambda a: ('<attr name="android:%s"/>' % a.group(2)) if "attr/" + a.group(2) in known
                      else '<attr name="android_%s" format="float"/>' % a.group(2), m.group(0))
        return body
    text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", styleable, text, flags=re.S)
    # framework attributes that aapt's framework-res does not know, outside styleables
    text = re.sub(r"<item name=\"android:(\w+)\"[^>]*>[^<]*</item>",
                  lambda m: m.group(0) if "attr/" + m.group(1) in known else "", text)
    return text


def fix_refs(text, known):
    text = re.sub(r"@android:color/(\w+)", lambda m: m.group(0) if "color/" + m.group(1) in known else "#ff808080", text)
    text = re.sub(r"\s+android:(\w+)=\"[^\"]*\"",
                  lambda m: m.group(0) if "attr/" + m.group(1) in known else "", text)
    return text


def copy_res(lib_dirs, known):
    fixed = []
    for lib in lib_dirs:
        res = os.path.join(lib, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dest = os.path.join(T, "res-fixed", os.path.basename(lib))
        fixed.append(dest)
        if os.path.isdir(dest):
            continue
        macros = {}
        for path in glob.glob(os.path.join(res, "values*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", f.read()))
        for root, _, files in os.walk(res):
            for name in files:
                src = os.path.join(root, name)
                out = os.path.join(dest, os.path.relpath(src, res))
                os.makedirs(os.path.dirname(out), exist_ok=True)
                if not name.endswith(".xml"):
                    shutil.copy(src, out)
                    continue
                with open(src, encoding="utf-8") as f:
                    text = f.read()
                text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
                for _ in range(3):
                    text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
                if os.path.basename(root).startswith("values"):
                    text = fix_values(text, known)
                text = fix_refs(text, known)
                with open(out, "w", encoding="utf-8") as f:
                    f.write(text)
    return fixed


def write_ids(res_dirs):
    names = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                names.update(re.findall(r"@\+id/(\w+)", f.read()))
    ids = os.path.join(T, "res-ids")
    os.makedirs(os.path.join(ids, "values"), exist_ok=True)
    with open(os.path.join(ids, "values", "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % n for n in sorted(names)))
    return ids


def stamp(paths):
    h = hashlib.sha1()
    for p in paths:
        for root, _, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for name in sorted(files):
                full = os.path.join(root, name)
                if os.path.exists(full):
                    h.update(full.encode())
                    h.update(str(os.stat(full).st_mtime_ns).encode())
    return h.hexdigest()


def main():
    merger_cp = sys.argv[1]
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    libs = unpack("aar", "aar-x", classes)
    unpack("test-aar", "test-aar-x", test_classes)

    r_dir = os.path.join(T, "generated-sources", "r")
    apk = os.path.join(T, "resources.ap_")
    manifest_dir = os.path.join(T, "merged-manifest")
    merged = os.path.join(manifest_dir, "AndroidManifest.xml")
    inputs = [os.path.join(MAIN, "res"), os.path.join(MAIN, "assets"), os.path.join(MAIN, "AndroidManifest.xml"),
              os.path.abspath(__file__)] + libs
    key = stamp(inputs)
    stamp_file = os.path.join(T, "android-resources.stamp")
    if not (os.path.exists(stamp_file) and open(stamp_file).read() == key and os.path.exists(apk)):
        os.makedirs(manifest_dir, exist_ok=True)
        lib_manifests = [os.path.join(l, "AndroidManifest.xml") for l in libs
                         if os.path.exists(os.path.join(l, "AndroidManifest.xml"))]
        subprocess.run(["java", "-cp", merger_cp, "com.android.manifmerger.Merger",
                        "--main", os.path.join(MAIN, "AndroidManifest.xml"), "--libs", ":".join(lib_manifests),
                        "--property", "PACKAGE=" + PKG, "--remove-tools-declarations", "--out", merged], check=True)
        known = framework_names()
        app_res = [d for d in [os.path.join(MAIN, "res")] if os.path.isdir(d)]
        lib_res = copy_res(libs, known)
        ids = write_ids(app_res + lib_res)
        gen = os.path.join(T, "aapt-r")
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged]
        for d in app_res + lib_res + [ids]:
            cmd += ["-S", d]
        if os.path.isdir(os.path.join(MAIN, "assets")):
            cmd += ["-A", os.path.join(MAIN, "assets")]
        cmd += ["-I", FRAMEWORK, "-J", gen, "-F", apk]
        subprocess.run(cmd, check=True)
        write_r(gen, r_dir, libs)
        with open(stamp_file, "w") as f:
            f.write(key)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (merged, apk, PKG))


def write_r(gen, r_dir, libs):
    shutil.rmtree(r_dir, ignore_errors=True)
    with open(os.path.join(gen, *PKG.split("."), "R.java"), encoding="utf-8") as f:
        text = f.read()
    text = re.sub(r"/\*.*?\*/", "", text, flags=re.S)
    text = text.replace("public static final class", "public static class")
    text = "\n".join(l for l in text.splitlines() if l.strip())
    out = os.path.join(r_dir, *PKG.split("."))
    os.makedirs(out)
    with open(os.path.join(out, "R.java"), "w", encoding="utf-8") as f:
        f.write(text + "\n")
    done = {PKG}
    for lib in libs:
        rtxt = os.path.join(lib, "R.txt")
        man = os.path.join(lib, "AndroidManifest.xml")
        if not (os.path.exists(rtxt) and os.path.getsize(rtxt) and os.path.exists(man)):
            continue
        with open(man, encoding="utf-8") as f:
            package = re.search(r"package=\"([^\"]+)\"", f.read()).group(1)
        if package in done:
            continue
        done.add(package)
        with open(rtxt) as f:
            types = sorted({line.split()[1] for line in f if line.strip()})
        body = "".join("  public static final class %s extends %s.R.%s {}\n" % (t, PKG, t) for t in types)
        out = os.path.join(r_dir, *package.split("."))
        os.makedirs(out, exist_ok=True)
        with open(os.path.join(out, "R.java"), "w") as f:
            f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


if __name__ == "__main__":
    main()
