#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), run as: android_build.py PROJECT_DIR TARGET_DIR

- stages into target/staged-sources the files of src/main/java that build/sources.txt lists (the rest are
  not yet in the build), Room's checked-in *_Impl.java apart into target/staged-impls;
- unpacks the AARs that Maven copied to target/aars/{main,test}: their classes into target/classes or
  target/test-classes, their res/ compiled by Debian's aapt2 (<macro>s inlined, which it does not know);
- merges the AAR manifests into the app's, links all resources against android-all 14's framework table
  into target/android/resources.ap_, and writes R classes for the app and for every library package;
- writes the test_config.properties through which Robolectric finds the resources and the manifest.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

PROJECT, TARGET = sys.argv[1], sys.argv[2]
APP_PACKAGE = "at.fenvaria.eventbert"
ANDROID = os.path.join(TARGET, "android")
AAR_DIR = os.path.join(ANDROID, "aar")
COMPILED = os.path.join(ANDROID, "compiled")
NS = "http://schemas.android.com/apk/res/android"
ET.register_namespace("android", NS)
ET.register_namespace("tools", "http://schemas.android.com/tools")


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), result.stdout, result.stderr))


def stage_sources():
    src = os.path.join(PROJECT, "src", "main", "java")
    staged = os.path.join(TARGET, "staged-sources")
    listed = [l.strip() for l in open(os.path.join(PROJECT, "build", "sources.txt")) if l.strip()]
    impls = os.path.join(TARGET, "staged-impls")
    for folder in (staged, impls):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    for rel in listed:
        # Room's checked-in *_Impl.java stand apart: kapt must not see them (it makes the same classes).
        dest = os.path.join(impls if rel.endswith("_Impl.java") else staged, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        shutil.copy2(os.path.join(src, rel), dest)


def unpack_classes(jar, classes_dir):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith("/") or entry.endswith("module-info.class") or (
                    entry.startswith("META-INF/") and entry.rsplit(".", 1)[-1] in ("SF", "RSA", "DSA", "EC")):
                continue
            z.extract(entry, classes_dir)


def inline_macros(res_dir):
    files = [os.path.join(r, f) for r, _, fs in os.walk(res_dir) for f in fs if f.endswith(".xml")]
    macro = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
    macros = {}
    for path in files:
        text = open(path, encoding="utf-8").read()
        found = macro.findall(text)
        if found:
            macros.update(found)
            open(path, "w", encoding="utf-8").write(macro.sub("", text))
    if not macros:
        return
    use = re.compile(r"@macro/([A-Za-z0-9_.]+)")
    for path in files:
        text = open(path, encoding="utf-8").read()
        if "@macro/" in text:
            while "@macro/" in text:
                text = use.sub(lambda m: macros[m.group(1)], text)
            open(path, "w", encoding="utf-8").write(text)


def unpack_aars(kind, classes_dir):
    """Returns (name, unpacked dir) of each AAR of this kind."""
    aars = []
    source = os.path.join(TARGET, "aars", kind)
    for aar in sorted(os.listdir(source)) if os.path.isdir(source) else []:
        name = aar[:-4]
        out = os.path.join(AAR_DIR, name)
        if not os.path.exists(out):
            with zipfile.ZipFile(os.path.join(source, aar)) as z:
                z.extractall(out)
            if os.path.isdir(os.path.join(out, "res")):
                inline_macros(os.path.join(out, "res"))
        stamp = os.path.join(classes_dir, ".aar-" + name)
        if not os.path.exists(stamp):
            jars = [os.path.join(out, "classes.jar")]
            libs = os.path.join(out, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    unpack_classes(jar, classes_dir)
            os.makedirs(classes_dir, exist_ok=True)
            open(stamp, "w").close()
        aars.append((name, out))
    return aars


def merge_manifests(aars):
    """The app's manifest with each library's components and permissions added, placeholders filled."""
    app_tree = ET.parse(os.path.join(PROJECT, "src", "main", "AndroidManifest.xml"))
    app = app_tree.getroot()
    application = app.find("application")
    names = {e.get("{%s}name" % NS) for e in app.iter()}
    for _, out in aars:
        path = os.path.join(out, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        lib = ET.parse(path).getroot()
        for perm in lib.findall("uses-permission"):
            if perm.get("{%s}name" % NS) not in names:
                names.add(perm.get("{%s}name" % NS))
                app.insert(0, perm)
        lib_app = lib.find("application")
        for component in (list(lib_app) if lib_app is not None else []):
            name = component.get("{%s}name" % NS)
            if component.tag in ("activity", "service", "receiver", "provider", "meta-data") and name not in names:
                names.add(name)
                application.append(component)
            elif component.tag in ("service", "provider"):
                for same in application.findall(component.tag):
                    if same.get("{%s}name" % NS) == name:
                        known = {m.get("{%s}name" % NS) for m in same.findall("meta-data")}
                        same.extend(m for m in component.findall("meta-data") if m.get("{%s}name" % NS) not in known)
    for element in list(app.iter()):
        for child in list(element):
            if child.tag in ("queries", "property", "uses-sdk"):
                element.remove(child)
    text = ET.tostring(app, encoding="unicode").replace("${applicationId}", APP_PACKAGE)
    merged = os.path.join(ANDROID, "AndroidManifest.xml")
    open(merged, "w", encoding="utf-8").write(text)
    return merged


def compile_resources(name, res_dir):
    out = os.path.join(COMPILED, name + ".zip")
    if name == "app" or not os.path.exists(out):
        os.makedirs(COMPILED, exist_ok=True)
        run("aapt2", "compile", "--dir", res_dir, "-o", out)
    return out


def package_of(aar_dir):
    path = os.path.join(aar_dir, "AndroidManifest.xml")
    return ET.parse(path).getroot().get("package") if os.path.exists(path) else None


def library_r_classes(aars, r_sources, r_txt):
    final = {}
    for line in open(r_txt):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        final[(rtype, name)] = (kind, value)
    symbols = {}
    for _, out in aars:
        package, lib_r = package_of(out), os.path.join(out, "R.txt")
        if package and package != APP_PACKAGE and os.path.exists(lib_r):
            for line in open(lib_r):
                parts = line.split(" ", 3)
                if len(parts) == 4 and (parts[1], parts[2]) in final:
                    symbols.setdefault(package, set()).add((parts[1], parts[2]))
    for package, names in symbols.items():
        lines = ["package %s;" % package, "", "public final class R {"]
        for rtype in sorted({t for t, _ in names}):
            lines.append("  public static final class %s {" % rtype)
            for t, name in sorted(names):
                if t == rtype:
                    kind, value = final[(t, name)]
                    lines.append("    public static %s %s = %s;" % (kind, name, value.replace("{", "new int[] {") if kind == "int[]" else value))
            lines.append("  }")
        lines.append("}")
        path = os.path.join(r_sources, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w").write("\n".join(lines) + "\n")


def main():
    stage_sources()
    main_aars = unpack_aars("main", os.path.join(TARGET, "classes"))
    test_aars = unpack_aars("test", os.path.join(TARGET, "test-classes"))
    all_aars = main_aars + test_aars
    overlays = []
    for name, out in all_aars:
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            overlays += ["-R", compile_resources(name, os.path.join(out, "res"))]
    app_res = os.path.join(PROJECT, "src", "main", "res")
    if os.path.isdir(app_res):
        overlays += ["-R", compile_resources("app", app_res)]
    manifest = merge_manifests(all_aars)
    r_sources = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_sources, ignore_errors=True)
    os.makedirs(r_sources)
    r_txt = os.path.join(ANDROID, "R.txt")
    stable_ids = os.path.join(PROJECT, "build", "stable-ids.txt")
    run("aapt2", "link", "-o", os.path.join(ANDROID, "resources.ap_"),
        "-I", os.path.join(ANDROID, "android-framework.jar"), "--manifest", manifest,
        "--auto-add-overlay", "--no-version-vectors", "--min-sdk-version", "24", "--target-sdk-version", "34",
        "--java", r_sources, "--custom-package", APP_PACKAGE, "--output-text-symbols", r_txt,
        *(["--stable-ids", stable_ids] if os.path.exists(stable_ids) else []), *overlays)
    library_r_classes(all_aars, r_sources, r_txt)
    assets = os.path.join(PROJECT, "src", "main", "assets")
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(ANDROID, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
