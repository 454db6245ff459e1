// Run by gmavenplus in generate-sources. Maven puts no AAR on a class path and has no aapt step:
// this unpacks each AAR dependency, puts its classes.jar on the class path, and runs Debian's aapt
// on the app's resources and the AARs', writing R.java and the resource APK that Robolectric loads.
def target = project.build.directory
def resDirs = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aar/${aar.artifactId}-${aar.version}"), res = new File(dir, 'res')
    if (!dir.exists()) {
        ant.unzip(src: aar.file, dest: dir)
        // aapt v1 reads neither <id name="x"/> nor a format on an attr of the android namespace
        if (res.exists()) res.eachFileRecurse { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml'))
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                               .replaceAll(/<attr [^>]*name="android:[^>]*>/) { it.replaceAll(/\s+format="[^"]*"/, '') }
        }
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler.addedToClasspath = true
    // The test-scope AARs that Robolectric brings only need their classes
    if (aar.scope != 'test' && res.exists()) {
        resDirs += ['-S', res.path]
        if (new File(dir, 'R.txt').size() > 0)
            packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
def rDir = "$target/generated-sources/r"
new File(rDir).mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
            '-M', "$project.basedir/src/main/AndroidManifest.xml",
            '-I', '/usr/share/android-framework-res/framework-res.apk',
            '-S', "$project.basedir/src/main/res", *resDirs, '--extra-packages', packages.join(':'),
            '-J', rDir, '-F', project.properties['resource.apk']].execute()
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue() != 0) throw new IllegalStateException('aapt failed')
project.addCompileSourceRoot(rDir)
project.addCompileSourceRoot("$project.basedir/stubs")
