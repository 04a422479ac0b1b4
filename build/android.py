#!/usr/bin/env python3
"""Android build step for Maven (generate-sources).

Unpacks the AARs' classes onto the class path, makes the AARs' resources readable by
Debian's aapt (v1), runs aapt to write R.java and target/resources.ap_, writes each
library's R class from its R.txt with the app's values, and writes Robolectric's
test_config.properties. Usage: android.py <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, 'target')
FRAMEWORK = sys.argv[1]
GEN = os.path.join(T, 'generated-sources', 'r')


def unpack_classes(aar, dest, record):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
        for j in jars:
            tmp = os.path.join(T, 'aar-tmp.jar')
            with open(tmp, 'wb') as f:
                f.write(z.read(j))
            with zipfile.ZipFile(tmp) as c:
                for n in c.namelist():
                    if n.endswith('/') or n.upper().startswith('META-INF/') and not n.endswith('.kotlin_module'):
                        continue
                    # A class with a stand-in in stubs/java is left to the stand-in.
                    if os.path.exists(os.path.join(BASE, 'stubs', 'java', re.sub(r'(\$.*)?\.class$', '.java', n))):
                        continue
                    out = os.path.join(dest, n)
                    record.append(out)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, 'wb') as f:
                        f.write(c.read(n))
            os.remove(tmp)


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z0-9_]+)', out))


def qualifier_api(d):
    m = re.search(r'-v(\d+)$', d)
    return int(m.group(1)) if m else 0


def fix_res(src, dst, known, macros):
    """Copies one AAR's res dir, rewriting what aapt v1 can't read."""
    os.makedirs(dst, exist_ok=True)
    for d in sorted(os.listdir(src)):
        if qualifier_api(d) >= 30:
            continue
        for f in os.listdir(os.path.join(src, d)):
            p = os.path.join(src, d, f)
            os.makedirs(os.path.join(dst, d), exist_ok=True)
            q = os.path.join(dst, d, f)
            if not f.endswith('.xml'):
                shutil.copy(p, q)
                continue
            t = open(p, encoding='utf-8').read()
            t = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', '', t)
            t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
            t = re.sub(r'<id name=', '<item type="id" name=', t)
            t = re.sub(r'(<attr name="android:[A-Za-z0-9_]+")\s+format="[^"]*"', r'\1', t)
            t = re.sub(r'<attr format="[^"]*" (name="android:[A-Za-z0-9_]+")', r'<attr \1', t)
            t = re.sub(r'\s*android:([A-Za-z0-9_]+)="[^"]*"',
                       lambda m: m.group(0) if m.group(1) in known else '', t)
            t = re.sub(r'<item name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*</item>',
                       lambda m: m.group(0) if m.group(1) in known else '', t)
            t = re.sub(r'<attr name="android:([A-Za-z0-9_]+)"\s*/>',
                       lambda m: m.group(0) if m.group(1) in known else '', t)
            t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', t)
            t = re.sub(r'@dimen/([A-Za-z0-9_]+)', lambda m: '@fraction/' + m.group(1) if m.group(1) in macros['%'] else m.group(0), t)
            if not d.startswith('values'):
                t = t.replace('"@id/', '"@+id/')
            else:
                t = dedupe_styleable_attrs(t)
            with open(q, 'w', encoding='utf-8') as o:
                o.write(t)


def dedupe_styleable_attrs(t):
    def one(m):
        seen, out = set(), []
        for line in re.split(r'(?=<attr )', m.group(2)):
            n = re.match(r'<attr name="([^"]+)"', line)
            if n and n.group(1) in seen and '/>' in line.split('\n')[0]:
                continue
            if n:
                seen.add(n.group(1))
            out.append(line)
        return m.group(1) + ''.join(out) + m.group(3)
    return re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', one, t, flags=re.S)


def read_rtxt(path):
    table = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_library_r(package, rtxt, app):
    types = {}
    for line in open(rtxt):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            types.setdefault(parts[1], []).append((parts[0], parts[2]))
    body = ['package %s;' % package, '', 'public final class R {']
    for t, syms in sorted(types.items()):
        body.append('  public static final class %s {' % t)
        for jt, name in syms:
            kind, value = app.get((t, name), (jt, '{ }' if jt == 'int[]' else '0'))
            body.append('    public static final %s %s = %s;' % (jt, name, value if jt == 'int' else 'new int[]' + value))
        body.append('  }')
    body.append('}')
    out = os.path.join(GEN, package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('\n'.join(body) + '\n')


def main():
    shutil.rmtree(os.path.join(T, 'filtered-src'), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    shutil.rmtree(os.path.join(T, 'aar-res'), ignore_errors=True)
    os.makedirs(GEN, exist_ok=True)
    listing = os.path.join(T, 'aar-classes.txt')
    if os.path.exists(listing):
        for f in open(listing).read().split('\n'):
            if f and os.path.exists(f):
                os.remove(f)
    record = []
    main_aars = sorted(glob.glob(os.path.join(T, 'aars', 'main', '*.aar')))
    names = {os.path.basename(a) for a in main_aars}
    for a in main_aars:
        unpack_classes(a, os.path.join(T, 'classes'), record)
    for a in sorted(glob.glob(os.path.join(T, 'aars', 'all', '*.aar'))):
        if os.path.basename(a) not in names:
            unpack_classes(a, os.path.join(T, 'test-classes'), record)
    with open(listing, 'w') as f:
        f.write('\n'.join(record))

    known = framework_attrs()
    libs, macros = [], {'%': set()}
    for a in main_aars:
        name = os.path.basename(a)[:-4]
        d = os.path.join(T, 'aar-res', name)
        with zipfile.ZipFile(a) as z:
            z.extractall(d, [n for n in z.namelist() if n.startswith('res/') or n in ('R.txt', 'AndroidManifest.xml')])
        if os.path.isdir(os.path.join(d, 'res')):
            for f in glob.glob(os.path.join(d, 'res', 'values*', '*.xml')):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2).strip()
                macros['%'].update(re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', open(f, encoding='utf-8').read()))
        libs.append(d)
    res_dirs = []
    for d in libs:
        if os.path.isdir(os.path.join(d, 'res')):
            fix_res(os.path.join(d, 'res'), os.path.join(d, 'fixed'), known, macros)
            res_dirs.append(os.path.join(d, 'fixed'))

    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-J', GEN, '-F', os.path.join(T, 'resources.ap_'), '--output-text-symbols', T]
    if os.path.isdir(os.path.join(BASE, 'src/main/res')):
        cmd += ['-S', os.path.join(BASE, 'src/main/res')]
    for r in res_dirs:
        cmd += ['-S', r]
    if os.path.isdir(os.path.join(BASE, 'src/main/assets')):
        cmd += ['-A', os.path.join(BASE, 'src/main/assets')]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)

    app = read_rtxt(os.path.join(T, 'R.txt'))
    done = {'my.com.evberia'}
    for d in libs:
        rt, mf = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
        if not (os.path.exists(rt) and os.path.exists(mf)) or os.path.getsize(rt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(mf, encoding='utf-8').read()).group(1)
        if package not in done:
            done.add(package)
            write_library_r(package, rt, app)

    # Copied afresh by the next build, so an AAR dropped from the pom leaves nothing behind.
    shutil.rmtree(os.path.join(T, 'aars'))
    props = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % os.path.join(BASE, 'src/main/AndroidManifest.xml'))
        if os.path.isdir(os.path.join(BASE, 'src/main/assets')):
            f.write('android_merged_assets=%s\n' % os.path.join(BASE, 'src/main/assets'))
        f.write('android_custom_package=my.com.evberia\n')


if __name__ == '__main__':
    main()
