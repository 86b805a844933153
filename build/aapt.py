#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the aars that maven-dependency-plugin copied to target/aars, puts their classes into
target/classes, makes their resources readable by Debian's aapt v1, runs aapt to make the R
classes and the resource APK, and writes the config through which Robolectric finds them.
Argument: the framework-res.apk that aapt links against.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
AARS = os.path.join(T, "aars")
APP_RES = [os.path.join(ROOT, "src/main/res"), os.path.join(ROOT, "stubs/res")]
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")


def unpack(aar):
    folder = aar[:-4]
    shutil.rmtree(folder, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs/*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(T, "classes"))
    for values in glob.glob(os.path.join(folder, "res/values*/*.xml")):
        with open(values, encoding="utf-8") as f:
            text = f.read()
        # aapt v1 knows neither <id/> elements nor a format on a reused android: attr
        text = re.sub(r'<id\s+(name="[^"]*")\s*/>', r'<item type="id" \1/>', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
        with open(values, "w", encoding="utf-8") as f:
            f.write(text)
    os.remove(aar)  # a changed version then never stands beside the old one


def main():
    framework = sys.argv[1]
    for aar in sorted(glob.glob(os.path.join(AARS, "*.aar"))):
        unpack(aar)
    libraries = sorted(d for d in glob.glob(os.path.join(AARS, "*")) if os.path.isdir(d))
    lib_res = [os.path.join(d, "res") for d in libraries if os.path.isdir(os.path.join(d, "res"))]
    res = [d for d in APP_RES if os.path.isdir(d)] + lib_res

    # ids used as @id/x before any @+id/x: declare every @+id in a lowest-priority overlay
    ids = set()
    for folder in res:
        for xml in glob.glob(os.path.join(folder, "*/*.xml")):
            if not os.path.basename(os.path.dirname(xml)).startswith("values"):
                with open(xml, encoding="utf-8", errors="replace") as f:
                    ids.update(re.findall(r"@\+id/([\w.]+)", f.read()))
    overlay = os.path.join(T, "aapt-ids")
    os.makedirs(os.path.join(overlay, "values"), exist_ok=True)
    with open(os.path.join(overlay, "values/ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join(
            '  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))

    packages = []
    for d in libraries:
        rtxt = os.path.join(d, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            with open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

    gen = os.path.join(T, "generated-sources/aapt")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", framework, "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    for folder in res + [overlay]:
        cmd += ["-S", folder]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    subprocess.run(cmd, check=True)

    config = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src/main/assets"))
        f.write("android_custom_package=pap.irrigation.guild\n")


if __name__ == "__main__":
    main()
