#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from R.java of the first commit.

public.xml pins every resource that res/ (or a library's res/ given as an argument) defines to its number in
R.java; ids.xml declares every id of R.java, so that aapt accepts the pinned ids.
Run from the project's root after adding or removing a resource:
  python3 tools/pin_resources.py target/libs/crop/res target/libs/vpi/res
"""
import os, re, sys, glob

R = open("src/main/java/com/peltezo/app/R.java", encoding="utf8").read()
numbers = {}
for block in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", R, re.S):
    kind = block.group(1)
    if kind == "styleable":
        continue
    for name, value in re.findall(r"int (\w+) = (-?\d+);", block.group(2)):
        numbers[(kind, name)] = int(value) & 0xffffffff

res_dirs = ["src/main/res"] + sys.argv[1:]
defined = set()
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "bool": "bool",
              "integer": "integer", "attr": "attr", "string-array": "array", "array": "array",
              "integer-array": "array", "drawable": "drawable"}
for res in res_dirs:
    for path in glob.glob(os.path.join(res, "*", "*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        name = os.path.splitext(os.path.basename(path))[0].split(".")[0]
        if folder != "values":
            defined.add((folder, name))
            continue
        if os.path.basename(path) in ("public.xml", "ids.xml"):
            continue
        text = open(path, encoding="utf8").read()
        for tag, rname in re.findall(r"<([\w-]+)\s+name=\"([\w.:]+)\"", text):
            if tag == "item":
                continue
            if tag in VALUE_TAGS and not rname.startswith("android:"):
                defined.add((VALUE_TAGS[tag], rname.replace(".", "_")))
        for kind, rname in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"(\w+)\"", text):
            defined.add((kind, rname))

def resname(kind, name):
    if kind == "style":
        for res in res_dirs:
            for path in glob.glob(os.path.join(res, "values*", "*.xml")):
                m = re.search(r"<style\s+name=\"(%s)\"" % name.replace("_", "[._]"), open(path, encoding="utf8").read())
                if m:
                    return m.group(1)
    return name

ids = sorted(n for (k, n) in numbers if k == "id")
with open("src/main/res/values/ids.xml", "w", encoding="utf8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    f.write("</resources>\n")
defined |= {("id", n) for n in ids}
with open("src/main/res/values/public.xml", "w", encoding="utf8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (kind, name), value in sorted(numbers.items(), key=lambda e: e[1]):
        if (kind, name) in defined:
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, resname(kind, name), value))
    f.write("</resources>\n")
