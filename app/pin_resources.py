#!/usr/bin/env python3
"""Writes res/values/public.xml and res/values/ids.xml: each resource that res/ defines, pinned to the id
that the first commit's R.java gives it, so numeric ids keep their values. Usage: pin_resources.py R.java res"""
import os, re, sys
from xml.etree import ElementTree

r_java, res = sys.argv[1], sys.argv[2]
ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2), 0)

VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer",
               "string-array": "array", "integer-array": "array", "array": "array", "style": "style", "attr": "attr"}
defined, view_ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        if kind == "values":
            if name in ("public.xml", "ids.xml"):
                continue
            for el in ElementTree.parse(path).getroot():
                if el.tag == "declare-styleable":
                    defined.update(("attr", a.get("name")) for a in el if a.get("format") or len(a))
                elif el.tag == "item" and el.get("type"):
                    defined.add((el.get("type"), el.get("name")))
                elif el.tag in VALUE_TYPES:
                    defined.add((VALUE_TYPES[el.tag], el.get("name")))
            continue
        defined.add((kind, name.split(".")[0]))
        if name.endswith(".xml"):
            view_ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))
defined.update(("id", i) for i in view_ids)

pins = sorted((ids[k], k) for k in defined if k in ids)
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by app/pin_resources.py. -->\n<resources>\n")
    for value, (kind, name) in pins:
        out.write(f"    <public type=\"{kind}\" name=\"{name}\" id=\"0x{value:08x}\"/>\n")
    out.write("</resources>\n")
with open(os.path.join(res, "values", "ids.xml"), "w", encoding="utf-8") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by app/pin_resources.py. -->\n<resources>\n")
    for value, (kind, name) in pins:
        if kind == "id":
            out.write(f"    <item type=\"id\" name=\"{name}\"/>\n")
    out.write("</resources>\n")
