"""Unpacks the AARs that Maven copied, compiles the resources with aapt 1 and pins R.java's ids.

Classes of each AAR go to target/classes (tests' to target/test-classes), library resources get the
three edits aapt 1 needs, public.xml is written from the committed R.java so that aapt gives exactly
its numbers, and aapt writes target/resources.ap_ (the manifest, resources and assets Robolectric
loads) and the libraries' R classes. aapt's own R for the app is compared with R.java and dropped.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = "target"
APP = "com.zaltefen.ma"
R_JAVA = "src/main/java/com/zaltefen/ma/R.java"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(kind, classes):
    """Unzips each AAR of target/aars/KIND and its jars into CLASSES; returns the unpacked dirs."""
    dirs = []
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(f"{TARGET}/aars/{kind}/*.aar")):
        out = f"{TARGET}/aar/{os.path.basename(aar)[:-4]}"
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [f"{out}/classes.jar"] + glob.glob(f"{out}/libs/*.jar"):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
            fix_res(f"{out}/res")
        dirs.append(out)
    return dirs


def fix_res(res):
    """The edits aapt 1 needs on library resources written for newer tools."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        if re.search(r"-v3\d\b", d):
            shutil.rmtree(f"{res}/{d}")
    for f in glob.glob(f"{res}/values*/*.xml"):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def committed_ids():
    """(type, name) -> id of every field of the committed R.java."""
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def app_res(ids):
    """src/main/res plus a public.xml that pins R.java's ids."""
    res = f"{TARGET}/res-app"
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree("src/main/res", res)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
        xml_name = name.replace("_", ".") if kind == "style" else name
        lines.append(f'    <public type="{kind}" name="{xml_name}" id="0x{value:08x}"/>')
    lines.append("</resources>")
    open(f"{res}/values/public.xml", "w", encoding="utf-8").write("\n".join(lines) + "\n")
    return res


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def main():
    libs = unpack("main", f"{TARGET}/classes")
    unpack("test", f"{TARGET}/test-classes")
    ids = committed_ids()
    gen = f"{TARGET}/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-A", "src/main/assets", "-S", app_res(ids)]
    extra = []
    for lib in libs:
        if os.path.isdir(f"{lib}/res"):
            cmd += ["-S", f"{lib}/res"]
        r_txt = f"{lib}/R.txt"
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            extra.append(package_of(f"{lib}/AndroidManifest.xml"))
    cmd += ["--extra-packages", ":".join(sorted(set(extra))), "-J", gen, "-F", f"{TARGET}/resources.ap_"]
    subprocess.run(cmd, check=True)
    made = f"{gen}/{APP.replace('.', '/')}/R.java"
    kind, wrong = None, []
    for line in open(made, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-f]+);", line)
        if m and (kind, m.group(1)) in ids and ids[(kind, m.group(1))] != int(m.group(2), 16):
            wrong.append(f"{kind}.{m.group(1)}")
    os.remove(made)
    if wrong:
        sys.exit("aapt gave other ids than R.java for: " + ", ".join(wrong))


if __name__ == "__main__":
    main()
