"""Unpacks the AARs that Maven copied to target/aar and runs Debian's aapt over the app's and
their resources: R sources go to target/generated-sources/r, the resource apk and
test_config.properties to where Robolectric finds them.

That aapt reads an older resource format than the AARs ship, so their res/ is rewritten
into copies first (see rewrite()); it has no navigation resource type either, so the app's
res/navigation goes in as xml and R gets its navigation class afterwards (see app_res())."""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = '{http://schemas.android.com/apk/res/android}'
for prefix, uri in (('android', ANDROID[1:-1]), ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('tools', 'http://schemas.android.com/tools'),
                    ('xliff', 'urn:oasis:names:tc:xliff:document:1.2'),
                    ('aapt', 'http://schemas.android.com/aapt')):
    ET.register_namespace(prefix, uri)
ANY_FORMAT = 'reference|color|dimension|boolean|integer|float|string|fraction'


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r' android:attr/(\w+):', out))


def unpack(aar):
    """Puts the AAR's classes on the class path and returns (its package, its res folder or None)."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(TARGET, 'aar-unpacked', name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    classes = os.path.join(TARGET, 'test-classes' if name.startswith('monitor-') else 'classes')
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
    res = os.path.join(out, 'res')
    return package, res if glob.glob(os.path.join(res, '*', '*')) else None


def skipped(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return m is not None and int(m.group(1)) >= 30


def rewrite(res_dirs, dest, known_android):
    """Copies each res folder to dest/N with the rewrites that Debian's aapt needs."""
    files = [(i, d, f) for i, r in enumerate(res_dirs) for d in sorted(os.listdir(r)) if not skipped(d)
             for f in sorted(os.listdir(os.path.join(r, d)))]
    macros, defined, fractions = {}, set(), set()
    for i, d, f in files:
        if d.startswith('values') and f.endswith('.xml'):
            root = ET.parse(os.path.join(res_dirs[i], d, f)).getroot()
            for e in root:
                if e.tag == 'macro':
                    macros[e.get('name')] = (e.text or '').strip()
                elif e.tag == 'dimen' and (e.text or '').strip().endswith('%'):
                    fractions.add(e.get('name'))
            for e in root.iter('attr'):
                if e.get('format') or len(e):
                    defined.add(e.get('name'))

    def unmacro(text):
        while text and '@macro/' in text:
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        if text and '@dimen/' in text:
            text = re.sub(r'@dimen/([\w.]+)', lambda m: ('@fraction/' if m.group(1) in fractions else '@dimen/') + m.group(1), text)
        return text

    for i, d, f in files:
        src, out = os.path.join(res_dirs[i], d, f), os.path.join(dest, str(i), d, f)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if not f.endswith('.xml'):
            shutil.copy(src, out)
            continue
        tree = ET.parse(src)
        root = tree.getroot()
        for e in root.iter():
            for k, v in list(e.attrib.items()):
                if k.startswith(ANDROID) and k[len(ANDROID):] not in known_android:
                    del e.attrib[k]
                    continue
                v = unmacro(v)
                e.set(k, v.replace('@id/', '@+id/') if d.startswith('layout') else v)
            e.text = unmacro(e.text)
        if d.startswith('values'):
            for e in list(root):
                if e.tag == 'macro':
                    root.remove(e)
                elif e.tag == 'id':
                    e.tag = 'item'
                    e.set('type', 'id')
                elif e.tag == 'dimen' and (e.text or '').strip().endswith('%'):
                    e.tag = 'item'
                    e.set('type', 'fraction')
                elif e.tag == 'declare-styleable':
                    seen = set()
                    for a in list(e):
                        name = a.get('name')
                        if a.tag != 'attr':
                            continue
                        if name in seen:
                            e.remove(a)
                            continue
                        seen.add(name)
                        if name.startswith('android:'):
                            if name[8:] in known_android:
                                a.attrib.pop('format', None)
                                continue
                            a.set('name', 'android_' + name[8:])
                            name = a.get('name')
                        if not a.get('format') and not len(a) and name not in defined:
                            a.set('format', ANY_FORMAT)
                            defined.add(name)
        tree.write(out, encoding='utf-8', xml_declaration=True)


def app_res(dest):
    """Copies src/main/res to dest with navigation/ moved into xml/, a type this aapt has no
    folder for; returns the names of the navigation files."""
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, 'src', 'main', 'res'), dest)
    nav = os.path.join(dest, 'navigation')
    names = sorted(os.listdir(nav)) if os.path.isdir(nav) else []
    for f in names:
        os.makedirs(os.path.join(dest, 'xml'), exist_ok=True)
        os.rename(os.path.join(nav, f), os.path.join(dest, 'xml', f))
    if names:
        os.rmdir(nav)
    return [f[:-4] for f in names]


def add_navigation(gen, names):
    """Gives each generated R a navigation class with the ids that aapt filed under xml."""
    for path in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        text = open(path).read()
        xml = re.search(r'class xml \{[^}]*\}', text).group(0)
        fields = [re.search(r'public static final int %s=0x\w+;' % n, xml).group(0) for n in names]
        body = ''.join('        %s\n' % f for f in fields)
        text = text[:text.rstrip().rfind('}')] + '    public static final class navigation {\n%s    }\n}\n' % body
        open(path, 'w').write(text)


def main():
    known_android = framework_attrs()
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar'))):
        package, res = unpack(aar)
        if res:
            packages.append(package)
            res_dirs.append(res)
    rewritten = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(rewritten, ignore_errors=True)
    rewrite(res_dirs, rewritten, known_android)
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(TARGET, 'resources.ap_')
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', manifest, '--auto-add-overlay',
           '--extra-packages', ':'.join(packages + ['com.valdavio']), '-I', FRAMEWORK, '-F', apk]
    navigation = []
    if os.path.isdir(os.path.join(ROOT, 'src', 'main', 'res')):
        navigation = app_res(os.path.join(TARGET, 'app-res'))
        cmd += ['-S', os.path.join(TARGET, 'app-res')]
    for i in range(len(res_dirs)):
        cmd += ['-S', os.path.join(rewritten, str(i))]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if subprocess.run(cmd).returncode != 0:
        sys.exit(1)
    if navigation:
        add_navigation(gen, navigation)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as out:
        out.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                  'android_custom_package=com.evneno.spyderecg\n' % (apk, manifest, assets))


main()
