#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): unpacks the AAR dependencies that Maven copied to target/aar-files
(classes into target/classes, resources into target/aar-res with the rewrites Debian's aapt needs), then runs aapt to
write R.java into target/generated-sources/aapt and the resource package target/resources.ap_."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
r_package = sys.argv[2]
target = os.path.join(base, "target")
aars = sorted(glob.glob(os.path.join(target, "aar-files", "*.aar")))
classes = os.path.join(target, "classes")
stamp = os.path.join(target, "aar-files.list")
listing = "\n".join(os.path.basename(a) for a in aars)
fresh = not os.path.exists(stamp) or open(stamp).read() != listing
if fresh:
    shutil.rmtree(classes, ignore_errors=True)
    shutil.rmtree(os.path.join(target, "aar-res"), ignore_errors=True)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.upper().startswith("META-INF/") and not name.startswith("META-INF/services/"):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def rewrite(path, text):
    text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
    if "/values" in path:
        text = re.sub(r"<id\s+name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
        text = re.sub(r"<id\s+name=(\"[^\"]*\")\s*>\s*</id>", r'<item type="id" name=\1/>', text)

        def styleable(m):
            return re.sub(r"<attr\s[^>]*name=\"android:[^\"]*\"[^>]*>",
                          lambda a: re.sub(r"\s+format=\"[^\"]*\"", "", a.group(0)), m.group(0))
        text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    else:
        text = re.sub(r"\"@id/", '"@+id/', text)
    return text


res_dirs, packages = {}, []
for aar in aars:
    stem = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if fresh:
            for name in names:
                if name == "classes.jar" or name.startswith("libs/") and name.endswith(".jar"):
                    unpack_jar(z.read(name))
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        if not res or not rtxt.strip():
            continue
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1))
        out_dir = os.path.join(target, "aar-res", stem)
        res_dirs[stem] = out_dir
        if fresh:
            for name in res:
                out = os.path.join(out_dir, name[4:])
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(name)
                if name.endswith(".xml"):
                    data = rewrite(name, data.decode("utf-8")).encode("utf-8")
                with open(out, "wb") as f:
                    f.write(data)
open(stamp, "w").write(listing)

first = [s for s in res_dirs if s.startswith("material-")] + [s for s in res_dirs if s.startswith("appcompat-")]
order = first + [s for s in res_dirs if s not in first]
gen = os.path.join(target, "generated-sources", "aapt")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
for s in order:
    cmd += ["-S", res_dirs[s]]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen, "--custom-package", r_package,
        "--extra-packages", ":".join(sorted(set(packages))), "-F", os.path.join(target, "resources.ap_")]
sys.exit(subprocess.run(cmd).returncode)
