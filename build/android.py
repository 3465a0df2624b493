#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks the AARs that Maven resolved (target/aars.txt, target/aars-test.txt, pom order): their
   classes.jar and libs/*.jar go into target/classes (test AARs into target/test-classes).
2. Merges src/main/res with the AARs' res/ folders (app first): one file per name, one definition per
   value, one format per attr, styleables of one name combined.
3. Pins the ids of src/main/java/cn/quaravio/silk/R.java with a generated values/public.xml.
   aapt v1 insists that attr is type 0x01 while R.java has it at 0x7f03, so the table is compiled
   with the two type numbers swapped, and they are swapped back in resources.arsc, in every compiled
   XML file and in the generated R classes.
4. Runs Debian's aapt against framework-res.apk, writing target/generated-sources/r (final ids for
   the app and, with --extra-packages, for each library package; compiled here into target/classes,
   since javac leaves the tree's R.java out) and target/silk.ap_.
5. Fails when a compiled id differs from R.java; writes Robolectric's test_config.properties.
"""
import os, re, shutil, struct, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = "http://schemas.android.com/apk/res/android"
ATTR_REAL, ATTR_COMPILED = 0x03, 0x01


def read_list(path):
    if not os.path.exists(path):
        return []
    text = open(path).read().replace("\\n", "\n")
    return [p for p in re.split(r"[\n:]", text) if p.strip().endswith(".aar")]


def unpack_aars(aars, work, classes_dir):
    libs = []
    for aar in aars:
        # group folder too: android.arch.core and android.arch.lifecycle both ship runtime-1.1.1.aar
        name = os.path.basename(os.path.dirname(os.path.dirname(os.path.dirname(aar)))) + "-" + os.path.basename(aar)[:-4]
        dest = os.path.join(work, name)
        if not os.path.isdir(dest):
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libdir = os.path.join(dest, "libs")
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for info in z.infolist():
                        if info.filename.endswith(".class") and not info.filename.startswith("META-INF/"):
                            z.extract(info, classes_dir)
        package = None
        manifest = os.path.join(dest, "AndroidManifest.xml")
        if os.path.exists(manifest):
            package = ET.parse(manifest).getroot().get("package")
        libs.append((dest, package))
    return libs


# ---- resource merging ----

VALUE_TAGS = {"string-array": "array", "integer-array": "array", "array": "array"}


def value_key(el):
    tag = el.tag
    if tag == "item":
        return (el.get("type"), el.get("name"))
    if tag == "eat-comment" or tag is ET.Comment:
        return None
    return (VALUE_TAGS.get(tag, tag), el.get("name"))


def strip_format(attr):
    for k in ("format",):
        attr.attrib.pop(k, None)
    for child in list(attr):
        attr.remove(child)


def merge_res(res_dirs, out):
    if os.path.isdir(out):
        shutil.rmtree(out)
    os.makedirs(out)
    values = {}      # folder -> (root element, {key: element})
    attr_defined = set()
    files = set()
    for res in res_dirs:
        if not os.path.isdir(res):
            continue
        for folder in sorted(os.listdir(res)):
            src = os.path.join(res, folder)
            if not os.path.isdir(src):
                continue
            if folder == "values" or folder.startswith("values-"):
                root, seen = values.setdefault(folder, (ET.Element("resources"), {}))
                for f in sorted(os.listdir(src)):
                    if not f.endswith(".xml") or f == "public.xml":
                        continue
                    tree = ET.parse(os.path.join(src, f))
                    for el in tree.getroot():
                        if not isinstance(el.tag, str):
                            continue
                        key = value_key(el)
                        if key is None:
                            continue
                        if el.tag == "declare-styleable":
                            for attr in el.findall("attr"):
                                if attr.get("format") or len(attr):
                                    if attr.get("name") in attr_defined:
                                        strip_format(attr)
                                    else:
                                        attr_defined.add(attr.get("name"))
                            if key in seen:
                                have = {a.get("name") for a in seen[key].findall("attr")}
                                for attr in el.findall("attr"):
                                    if attr.get("name") not in have:
                                        seen[key].append(attr)
                                continue
                        elif el.tag == "attr":
                            if el.get("name") in attr_defined:
                                continue
                            attr_defined.add(el.get("name"))
                        if key in seen:
                            continue
                        seen[key] = el
                        root.append(el)
            else:
                os.makedirs(os.path.join(out, folder), exist_ok=True)
                for f in sorted(os.listdir(src)):
                    base = f.split(".")[0]
                    if (folder, base) in files:
                        continue
                    files.add((folder, base))
                    shutil.copy(os.path.join(src, f), os.path.join(out, folder, f))
    # an attr defined with its format in one values folder but only referenced elsewhere is fine;
    # an attr only referenced (no format anywhere) is declared plainly so aapt accepts it
    for folder, (root, seen) in values.items():
        os.makedirs(os.path.join(out, folder), exist_ok=True)
        ET.ElementTree(root).write(os.path.join(out, folder, "merged.xml"), encoding="utf-8",
                                   xml_declaration=True)
    return values, files


def existing_resources(out):
    have = set()
    for folder in os.listdir(out):
        path = os.path.join(out, folder)
        kind = folder.split("-")[0]
        for f in os.listdir(path):
            full = os.path.join(path, f)
            if kind == "values":
                for el in ET.parse(full).getroot().iter():
                    if not isinstance(el.tag, str) or not el.get("name"):
                        continue
                    if el.tag == "item" and el.get("type"):
                        have.add((el.get("type"), el.get("name")))
                    elif el.tag in VALUE_TAGS:
                        have.add(("array", el.get("name")))
                    elif el.tag == "attr":
                        have.add(("attr", el.get("name")))
                    elif el.tag in ("enum", "flag"):
                        have.add(("id", el.get("name")))
                    elif el.tag not in ("declare-styleable", "item", "resources"):
                        have.add((el.tag, el.get("name")))
            else:
                have.add((kind, f.split(".")[0]))
            if f.endswith(".xml"):
                for m in re.finditer(r"@\+id/([A-Za-z0-9_.]+)", open(full, encoding="utf-8", errors="replace").read()):
                    have.add(("id", m.group(1)))
    return have


def r_java_ids(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def swap_type(v):
    if (v >> 24) == 0x7f:
        t = (v >> 16) & 0xff
        if t in (ATTR_REAL, ATTR_COMPILED):
            t = ATTR_COMPILED if t == ATTR_REAL else ATTR_REAL
            return (v & 0xff00ffff) | (t << 16)
    return v


def write_public(fixed, have, out):
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(fixed.items(), key=lambda kv: kv[1]):
        if (kind, name) not in have:
            continue
        if kind == "id":
            lines.append('    <item type="id" name="%s"/>' % name)
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, swap_type(value)))
    lines.append("</resources>")
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    with open(os.path.join(out, "values", "public.xml"), "w") as f:
        f.write("\n".join(lines) + "\n")


# ---- swapping the attr type number back in compiled output ----

REF_TYPES = (0x01, 0x02, 0x07, 0x08)


def patch_u32(buf, off):
    (v,) = struct.unpack_from("<I", buf, off)
    struct.pack_into("<I", buf, off, swap_type(v))


def patch_value(buf, off):
    data_type = buf[off + 3]
    if data_type in REF_TYPES:
        patch_u32(buf, off + 4)


def patch_arsc(data):
    buf = bytearray(data)
    _, table_header, _ = struct.unpack_from("<HHI", buf, 0)
    pos = table_header
    while pos < len(buf):
        ctype, header, size = struct.unpack_from("<HHI", buf, pos)
        if ctype == 0x0200:
            patch_package(buf, pos, header, size)
        pos += size
    return bytes(buf)


def patch_package(buf, start, header, size):
    type_strings = struct.unpack_from("<I", buf, start + 8 + 4 + 256)[0]
    pool = start + type_strings
    count = struct.unpack_from("<I", buf, pool + 8)[0]
    pool_header = struct.unpack_from("<H", buf, pool + 2)[0]
    if count >= max(ATTR_REAL, ATTR_COMPILED):
        a, b = pool + pool_header + 4 * (ATTR_COMPILED - 1), pool + pool_header + 4 * (ATTR_REAL - 1)
        va, vb = buf[a:a + 4], buf[b:b + 4]
        buf[a:a + 4], buf[b:b + 4] = vb, va
    pos = start + header
    end = start + size
    while pos < end:
        ctype, chead, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype in (0x0201, 0x0202):
            tid = buf[pos + 8]
            if tid in (ATTR_REAL, ATTR_COMPILED):
                buf[pos + 8] = ATTR_COMPILED if tid == ATTR_REAL else ATTR_REAL
        if ctype == 0x0201:
            entry_count, entries_start = struct.unpack_from("<II", buf, pos + 12)
            for i in range(entry_count):
                off = struct.unpack_from("<I", buf, pos + chead + 4 * i)[0]
                if off == 0xFFFFFFFF:
                    continue
                e = pos + entries_start + off
                esize, eflags = struct.unpack_from("<HH", buf, e)
                if eflags & 0x0001:
                    patch_u32(buf, e + 8)
                    n = struct.unpack_from("<I", buf, e + 12)[0]
                    m = e + esize
                    for _ in range(n):
                        patch_u32(buf, m)
                        patch_value(buf, m + 4)
                        m += 12
                else:
                    patch_value(buf, e + esize)
        pos += csize


def patch_xml(data):
    buf = bytearray(data)
    if len(buf) < 8 or struct.unpack_from("<H", buf, 0)[0] != 0x0003:
        return data
    pos = struct.unpack_from("<H", buf, 2)[0]
    while pos < len(buf):
        ctype, chead, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype == 0x0180:
            for off in range(pos + chead, pos + csize, 4):
                patch_u32(buf, off)
        elif ctype == 0x0102:
            ext = pos + chead
            astart, asize, acount = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(acount):
                patch_value(buf, ext + astart + i * asize + 12)
        elif ctype == 0x0104:
            patch_value(buf, pos + chead + 4)
        pos += csize
    return bytes(buf)


def patch_apk(apk):
    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == "resources.arsc":
                data = patch_arsc(data)
            elif info.filename.endswith(".xml") and not info.filename.startswith("res/raw"):
                data = patch_xml(data)
            zout.writestr(info, data)
    os.replace(tmp, apk)


def patch_r(gen):
    for root, _, names in os.walk(gen):
        for n in names:
            if n == "R.java":
                path = os.path.join(root, n)
                text = open(path).read()
                text = re.sub(r"0x7f0([13])([0-9a-f]{4})",
                              lambda m: "0x7f0%s%s" % ("3" if m.group(1) == "1" else "1", m.group(2)), text)
                open(path, "w").write(text)


def main():
    base, target, framework = sys.argv[1:4]
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    work = os.path.join(target, "aar")
    libs = unpack_aars(read_list(os.path.join(target, "aars.txt")), work, classes)
    unpack_aars(read_list(os.path.join(target, "aars-test.txt")), work, test_classes)

    res = os.path.join(target, "merged-res")
    main_res = os.path.join(base, "src/main/res")
    merge_res([main_res] + [os.path.join(d, "res") for d, _ in libs], res)
    r_java = os.path.join(base, "src/main/java/cn/quaravio/silk/R.java")
    fixed = r_java_ids(r_java)
    have = existing_resources(res)
    write_public(fixed, have, res)

    gen = os.path.join(target, "generated-sources/r")
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    apk = os.path.join(target, "silk.ap_")
    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    packages = sorted({p for _, p in libs if p} | {"com.caltanix.bluetooth_manager_lib", "org.devio.rn.splashscreen",
                                                    "com.galnevan.react.tcpsocket"})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", res, "-I", framework, "-F", apk, "-J", gen,
           "--extra-packages", ":".join(packages)]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    patch_apk(apk)
    patch_r(gen)

    compiled = r_java_ids(os.path.join(gen, "cn/quaravio/silk/R.java"))
    wrong = ["%s.%s: R.java %d, compiled %s" % (k[0], k[1], v, compiled.get(k))
             for k, v in fixed.items() if k in have and compiled.get(k) != v]
    if wrong:
        sys.exit("ids differ from R.java:\n  " + "\n  ".join(wrong))

    # the generated R classes are compiled here: javac leaves the tree's R.java (same path) out
    sources = [os.path.join(r, n) for r, _, ns in os.walk(gen) for n in ns if n.endswith(".java")]
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "11", "-d", classes] + sources,
                   check=True)

    config_dir = os.path.join(test_classes, "com/android/tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=cn.quaravio.silk\n")
        if os.path.isdir(assets):
            f.write("android_merged_assets=%s\n" % assets)


if __name__ == "__main__":
    main()
