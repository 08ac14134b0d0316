#!/usr/bin/env python3
"""The Android half of the Maven build, run by exec-maven-plugin.

  android.py unpack TARGET   (module android-libs) each AAR in TARGET/aars: classes.jar (and libs/*.jar)
                             into TARGET/classes, res/ and the manifest into TARGET/aar/NAME.
  android.py app TARGET      (module app) copies src/main/java less the files build/sources.txt keeps
                             out into TARGET/app-sources; preprocesses the AARs' res for Debian's aapt;
                             links src/main/res with them against Debian's framework-res.apk into
                             TARGET/resources.ap_ and R.java for the app's and the libraries' packages;
                             writes Robolectric's test_config.properties.
"""
import io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29  # framework-res.apk is API 29: newer qualifier folders can't link against it


def unpack(target):
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(os.path.join(target, 'aars'))):
        with zipfile.ZipFile(os.path.join(target, 'aars', name)) as aar:
            out = os.path.join(target, 'aar', name[:-4])
            shutil.rmtree(out, ignore_errors=True)
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                        for item in jar.namelist():
                            if not item.endswith('/') and (not item.startswith('META-INF/')
                                                           or item.endswith('.kotlin_module')):
                                jar.extract(item, classes)
                elif entry.startswith('res/') or entry in ('AndroidManifest.xml', 'R.txt'):
                    aar.extract(entry, out)


def listed(sections=('[not yet]', '[left out]')):
    """The files build/sources.txt keeps out, under the given sections."""
    out, section = set(), None
    for line in open(os.path.join(ROOT, 'build', 'sources.txt')):
        line = line.split('#')[0].strip()
        if line.startswith('['):
            section = line
        elif line and section in sections:
            out.add(line)
    return out


def copy_sources(target, skip):
    src = os.path.join(ROOT, 'src', 'main', 'java')
    dst = os.path.join(target, 'app-sources')
    shutil.rmtree(dst, ignore_errors=True)
    for base, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(base, f), src)
            if rel not in skip:
                os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(base, f), os.path.join(dst, rel))


def api_of(folder):
    m = re.search(r'-v(\d+)', folder)
    return int(m.group(1)) if m else 0


def preprocess(lib, out):
    """A library's res/ in the form Debian's aapt (API 29) reads."""
    res = os.path.join(lib, 'res')
    macros = {}
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            if f.endswith('.xml') and folder.startswith('values'):
                text = open(os.path.join(res, folder, f), encoding='utf-8').read()
                for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                    macros[name] = value.strip()
    for folder in os.listdir(res):
        if api_of(folder) > MAX_API:
            continue
        os.makedirs(os.path.join(out, folder), exist_ok=True)
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if not f.endswith('.xml'):
                shutil.copy2(path, os.path.join(out, folder, f))
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                              r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
                text = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', styleable, text, flags=re.S)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            else:
                if folder.startswith('layout'):
                    text = text.replace('"@id/', '"@+id/')
                text = text.replace('android:lStar=', 'android_lStar_unused=')
            open(os.path.join(out, folder, f), 'w', encoding='utf-8').write(text)


def styleable(m):
    seen = set()
    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            return re.sub(r'\s+format="[^"]*"', '', a.group(0))
        return a.group(0)
    return re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?[^/]>.*?</attr>', attr, m.group(0), flags=re.S)


def manifest(main, target):
    """The manifest less the attributes API 29 lacks, for aapt; Robolectric reads the full one."""
    text = open(os.path.join(main, 'AndroidManifest.xml'), encoding='utf-8').read()
    text = re.sub(r'\s+android:enableOnBackInvokedCallback="[^"]*"', '', text)
    text = re.sub(r'\s+android:foregroundServiceType="(systemExempted|specialUse)"', '', text)
    path = os.path.join(target, 'AndroidManifest.xml')
    open(path, 'w', encoding='utf-8').write(text)
    return path


def link(target):
    libs = os.path.join(ROOT, 'android-libs', 'target', 'aar')
    prepared = os.path.join(target, 'aar-res')
    shutil.rmtree(prepared, ignore_errors=True)
    dirs, packages = [], []
    for name in sorted(os.listdir(libs)):
        lib = os.path.join(libs, name)
        if not os.path.isdir(os.path.join(lib, 'res')):
            continue
        preprocess(lib, os.path.join(prepared, name))
        if not os.path.isdir(os.path.join(prepared, name)):
            continue
        dirs.append(os.path.join(prepared, name))
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml')).read()).group(1)
        packages.append(package)
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    main = os.path.join(ROOT, 'src', 'main')
    apk = os.path.join(target, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest(main, target), '-I', FRAMEWORK,
               '-S', os.path.join(main, 'res')]
    for d in dirs:
        command += ['-S', d]
    if os.path.isdir(os.path.join(main, 'assets')):
        command += ['-A', os.path.join(main, 'assets')]
    command += ['--extra-packages', ':'.join(['net.torsaria.mobile'] + sorted(set(packages))),
                '-J', gen, '-F', apk]
    subprocess.run(command, check=True)
    tools = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={main}/AndroidManifest.xml\n'
                f'android_resource_apk={apk}\n'
                f'android_merged_assets={main}/assets\n'
                'android_custom_package=net.torsaria.android\n')


if __name__ == '__main__':
    step, target = sys.argv[1], os.path.abspath(sys.argv[2])
    if step == 'unpack':
        unpack(target)
    else:
        copy_sources(target, listed())
        link(target)
