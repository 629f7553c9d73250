#!/usr/bin/env python3
"""Android build steps Maven has no plugin for: unpack the AndroidX AARs onto the class paths,
compile the resources with Debian's aapt into one resource table, write the libraries' R classes,
and write the test config that Robolectric reads.

Usage: python3 build/android.py <project dir> <build dir>
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
project, build = sys.argv[1], sys.argv[2]
res, manifest = f'{project}/src/main/res', f'{project}/src/main/AndroidManifest.xml'
assets = f'{project}/src/main/assets'
classes, test_classes = f'{build}/classes', f'{build}/test-classes'


def inputs_hash():
    digest = hashlib.sha256()
    for top in (res, manifest, f'{project}/pom.xml', __file__):
        paths = [top] if os.path.isfile(top) else sorted(
            os.path.join(d, f) for d, _, fs in os.walk(top) for f in fs)
        for path in paths:
            digest.update(path.encode())
            digest.update(open(path, 'rb').read())
    return digest.hexdigest()


def unpack_jar(data, into):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename == 'META-INF/MANIFEST.MF':
                continue
            jar.extract(entry, into)


def unpack_aar(aar, into):
    name = os.path.basename(aar)[:-4]
    folder = f'{build}/aar/x/{name}'
    shutil.rmtree(folder, ignore_errors=True)
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(folder)
    for jar in ['classes.jar'] + [f'libs/{j}' for j in sorted(os.listdir(f'{folder}/libs'))] \
            if os.path.isdir(f'{folder}/libs') else ['classes.jar']:
        if os.path.exists(f'{folder}/{jar}'):
            unpack_jar(f'{folder}/{jar}', into)
    # aapt v1 reads no <id name=".."/> in values files (aapt2 output)
    for d, _, files in os.walk(f'{folder}/res'):
        for f in files:
            if d.split('/')[-1].startswith('values') and f.endswith('.xml'):
                path = os.path.join(d, f)
                text = open(path, encoding='utf-8').read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    open(path, 'w', encoding='utf-8').write(fixed)
    return folder


def aapt(*args):
    subprocess.run(['aapt', *args], check=True)


def main():
    stamp = f'{build}/android.stamp'
    digest = inputs_hash()
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(f'{classes}/androidx'):
        return
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = sorted(os.listdir(f'{build}/aar/main'))
    test_aars = [a for a in sorted(os.listdir(f'{build}/aar/all')) if a not in main_aars]
    libraries = [unpack_aar(f'{build}/aar/main/{a}', classes) for a in main_aars]
    libraries += [unpack_aar(f'{build}/aar/all/{a}', test_classes) for a in test_aars]

    # API 31 framework names that Debian's API 29 framework lacks: lStar (androidx.core) and
    # dataExtractionRules (the manifest)
    lstar = f'{build}/aar/lstar'
    os.makedirs(f'{lstar}/res/values', exist_ok=True)
    open(f'{lstar}/AndroidManifest.xml', 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(f'{lstar}/res/values/attrs.xml', 'w').write(
        '<resources><attr name="dataExtractionRules" format="reference"/><attr name="lStar" format="float"/>'
        '<public type="attr" name="dataExtractionRules" id="0x0101063e"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    aapt('package', '-f', '-x', '-M', f'{lstar}/AndroidManifest.xml', '-S', f'{lstar}/res',
         '-F', f'{lstar}/lstar.apk')

    # the manifest Robolectric reads: the app's, plus the activity that createComposeRule() starts
    merged = f'{build}/manifest/AndroidManifest.xml'
    os.makedirs(os.path.dirname(merged), exist_ok=True)
    text = open(manifest, encoding='utf-8').read()
    text = text.replace('</application>', '        <activity android:name="androidx.activity.ComponentActivity"'
                        ' android:exported="false"/>\n    </application>')
    open(merged, 'w', encoding='utf-8').write(text)

    packages, res_dirs = [], []
    for folder in libraries:
        if os.path.isdir(f'{folder}/res'):
            res_dirs += ['-S', f'{folder}/res']
        r_txt = f'{folder}/R.txt'
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = re.search(r'package="([^"]+)"', open(f'{folder}/AndroidManifest.xml').read()).group(1)
            if package not in packages:
                packages.append(package)
    generated = f'{build}/generated-r'
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    os.makedirs(assets, exist_ok=True)
    aapt('package', '-f', '--auto-add-overlay', '-M', merged, '-S', res, *res_dirs, '-A', assets,
         '-I', FRAMEWORK, '-I', f'{lstar}/lstar.apk', '-F', f'{build}/resources.ap_', '-J', generated,
         '--custom-package', packages[0])
    # aapt v1 writes one flat R.java with every symbol; each library package gets a copy of it
    symbols = open(f'{generated}/R.java', encoding='utf-8').read()
    sources = []
    for package in packages:
        source = f'{generated}/{package.replace(".", "/")}/R.java'
        os.makedirs(os.path.dirname(source), exist_ok=True)
        open(source, 'w', encoding='utf-8').write(
            re.sub(r'^package [\w.]+;', f'package {package};', symbols, count=1, flags=re.M))
        sources.append(source)
    subprocess.run(['javac', '-nowarn', '-d', classes, *sources], check=True)

    config = f'{test_classes}/com/android/tools/test_config.properties'
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, 'w').write(
        f'android_merged_manifest={merged}\n'
        f'android_merged_assets={assets}\n'
        f'android_resource_apk={build}/resources.ap_\n'
        'android_custom_package=com.jalritor.fieldservice\n')
    open(stamp, 'w').write(digest)


main()
