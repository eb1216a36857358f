// Android build steps Maven has no plugin for (run by gmavenplus in generate-sources):
// 1. unpack each AAR once and put its classes on the class paths;
// 2. build the resource table with aapt: the app's res plus each AAR's res, giving the
//    libraries' R classes and target/resources.ap_ (the committed R.java stays: aapt's
//    R.java for the app is dropped, res/values/public.xml pins its ids);
// 3. write Robolectric's test_config.properties.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = project.properties['framework.res']

def run(List<String> cmd) {
    def p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0]} failed:\n$out")
}

// 1. AARs
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}.${a.artifactId}-${a.version}")
    def jar = new File(dir, 'classes-all.jar')
    if (!jar.exists()) {
        dir.mkdirs()
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        // aapt (1) reads <item type="id"> where aapt2 also takes <id>
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.text
                def fixed = text.replaceAll(/<id\s+name=/, '<item type="id" name=')
                if (fixed != text) f.text = fixed
            }
        }
        // classes.jar and libs/*.jar as one jar
        def seen = [] as Set
        new ZipOutputStream(new FileOutputStream(jar)).withCloseable { zos ->
            def parts = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
            parts.findAll { it.exists() }.each { part ->
                def z = new ZipFile(part)
                z.entries().each { e ->
                    if (e.directory || !seen.add(e.name)) return
                    zos.putNextEntry(new ZipEntry(e.name))
                    zos << z.getInputStream(e)
                    zos.closeEntry()
                }
                z.close()
            }
        }
    }
    a.file = jar
    a.artifactHandler = jarHandler
    def manifest = new groovy.xml.XmlSlurper(false, false).parse(new File(dir, 'AndroidManifest.xml'))
    aars << [dir: dir, pkg: manifest.@package.toString(), manifest: manifest, test: a.scope == 'test']
}

// 2. resources
// framework-res.apk is API 29: a small "android" package declares the later attr lStar
def lstar = new File(target, 'lstar')
def lstarApk = new File(lstar, 'lstar.apk')
if (!lstarApk.exists()) {
    new File(lstar, 'res/values').mkdirs()
    new File(lstar, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(lstar, 'res/values/attrs.xml').text = '<resources>\n    <attr name="lStar" format="float"/>\n    <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n'
    run(['aapt', 'package', '-f', '-x', '-M', "$lstar/AndroidManifest.xml", '-S', "$lstar/res", '-I', frameworkRes, '-F', lstarApk.path])
}
// Robolectric reads one manifest: the app's, with the activities test libraries declare
def appManifest = new File(base, 'src/main/AndroidManifest.xml')
def testActivities = aars.findAll { it.test }.collectMany { a ->
    a.manifest.application.activity.collect { act -> act.attributes().collect { k, v -> "$k=\"$v\"" } }
}.collect { "        <activity ${it.join(' ')}/>" }
def testManifest = new File(target, 'test-manifest/AndroidManifest.xml')
testManifest.parentFile.mkdirs()
testManifest.text = appManifest.text.replace('</application>', (testActivities + ['    </application>']).join('\n'))

def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def resApk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', testManifest.path, '-I', frameworkRes, '-I', lstarApk.path,
           '-S', new File(base, 'src/main/res').path]
def withRes = aars.findAll { new File(it.dir, 'res').exists() }
withRes.each { cmd += ['-S', new File(it.dir, 'res').path] }
cmd += ['--extra-packages', withRes.collect { it.pkg }.unique().join(':'), '-J', gen.path, '-F', resApk.path]
run(cmd)
new File(gen, 'com/fenvavio/tv/R.java').delete()
project.addCompileSourceRoot(gen.path)

// 3. Robolectric
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${testManifest.path}
android_resource_apk=${resApk.path}
android_custom_package=com.fenvavio.tv
"""

// ---- Update feed stand-in (stubs/update) -------------------------------------------------------
// target/update-feed: a throwaway TLS key for 127.0.0.1 and playlist-host.example (the demo
// playlist's stand-in, stubs/playlist) made here with keytool (never committed), the trust store
// the test JVM is given (surefire argLine), and the update APK: a real package
// archive of the app's package, one versionCode higher, with 1 MiB of stored filler (the updater
// treats anything under 1,000,000 bytes as cut off).
def feed = new File(target, 'update-feed')
def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
def feedPass = 'stand-in'
if (!new File(feed, 'trust.p12').exists()) {
    feed.mkdirs()
    run([keytool, '-genkeypair', '-alias', 'feed', '-keyalg', 'EC', '-groupname', 'secp256r1',
         '-dname', 'CN=127.0.0.1', '-ext', 'SAN=ip:127.0.0.1,dns:playlist-host.example', '-validity', '3650',
         '-storetype', 'PKCS12', '-keystore', "$feed/server.p12", '-storepass', feedPass])
    run([keytool, '-exportcert', '-alias', 'feed', '-keystore', "$feed/server.p12", '-storepass', feedPass, '-file', "$feed/feed.cer"])
    run([keytool, '-importcert', '-noprompt', '-alias', 'feed', '-file', "$feed/feed.cer",
         '-storetype', 'PKCS12', '-keystore', "$feed/trust.p12", '-storepass', feedPass])
}
def apk = new File(feed, 'shedtv.apk')
if (!apk.exists()) {
    def app = new groovy.xml.XmlSlurper(false, false).parse(appManifest)
    def version = (app.'@android:versionCode'.toString() as int) + 1
    def src = new File(feed, 'apk')
    new File(src, 'assets').mkdirs()
    new File(src, 'AndroidManifest.xml').text = """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="${app.@package}" android:versionCode="$version" android:versionName="${app.'@android:versionName'} ($version)">
    <uses-sdk android:minSdkVersion="23" android:targetSdkVersion="34" />
    <application android:label="ShedTV" />
</manifest>
"""
    def filler = new byte[1 << 20]
    new Random(version).nextBytes(filler)
    new File(src, 'assets/filler.bin').bytes = filler
    run(['aapt', 'package', '-f', '-0', 'bin', '-M', "$src/AndroidManifest.xml", '-I', frameworkRes,
         '-A', "$src/assets", '-F', apk.path])
}
