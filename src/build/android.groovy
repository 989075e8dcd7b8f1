// Run by gmavenplus-plugin in the 'initialize' phase (bound: project, session, log).
// 1. Unpacks every resolved AAR under target/aar/ and makes Maven put its classes.jar on the
//    class paths (compile, kapt, test) in place of the .aar.
// 2. Runs Debian's aapt (aapt 1) over src/main/res + the AARs' res/ against API-29
//    framework-res.apk: writes R.java for the app package and android.extraPackages, and the
//    compiled resources apk target/app.ap_ that Robolectric loads.
// 3. Writes tiny R classes for every AAR package (nested classes extending the app's R classes,
//    so library code finds the app's ids through JVM field resolution).
// 4. Writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
// 5. Adds stubs/ (the stand-ins for outside code) as a source root and stubs/res to aapt.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

final int FRAMEWORK_API = 29   // API level of /usr/share/android-framework-res/framework-res.apk

def unzip(File zip, File dir) {
  new ZipFile(zip).withCloseable { zf ->
    zf.entries().each { e ->
      File out = new File(dir, e.name)
      if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
      if (e.directory) { out.mkdirs(); return }
      out.parentFile.mkdirs()
      zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { it << ins } }
    }
  }
}

// Rewrites of AAR resources that aapt2 accepts but aapt 1 does not.
def copyResForAapt1(File src, File dst, int maxApi) {
  src.eachDir { File d ->
    def v = (d.name =~ /-v(\d+)(?=-|$)/)
    if (v.find() && (v.group(1) as int) > maxApi) return      // e.g. values-v31: refers to newer framework resources
    File od = new File(dst, d.name); od.mkdirs()
    d.eachFile { File f ->
      File o = new File(od, f.name)
      if (!f.name.endsWith('.xml')) { o.bytes = f.bytes; return }
      String t = f.getText('UTF-8')
      if (d.name.startsWith('values')) {
        t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')                  // <id> tag
             .replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')         // format on android: attrs
             .replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
             .replaceAll(/<dimen\s+name="([^"]+)">\s*([-0-9.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
      } else {
        t = t.replace('"@id/', '"@+id/')                                                              // forward id references
      }
      o.setText(t, 'UTF-8')
    }
  }
}

def manifestPackage(File m) {
  if (!m.exists()) return null
  def x = (m.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/)
  return x.find() ? x.group(1) : null
}

File base = project.basedir
File target = new File(project.build.directory)
def props = project.properties
String appPackage = props['android.package']
List<String> extraPackages = (props['android.extraPackages'] ?: '').split(/[\s,:]+/).findAll { it }
File frameworkRes = new File(props['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk')
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File appAssets = new File(base, 'src/main/assets')
File stubs = new File(base, 'stubs')
File stubsRes = new File(stubs, 'res')

// ---- 1. AARs -------------------------------------------------------------------------------
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
def libs = []
project.artifacts.each { a ->
  if (a.type != 'aar' || !a.file?.name?.endsWith('.aar')) return
  File dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
  File stamp = new File(dir, '.unpacked')
  if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
    dir.deleteDir()
    unzip(a.file, dir)
    if (new File(dir, 'res').isDirectory()) copyResForAapt1(new File(dir, 'res'), new File(dir, 'res-aapt1'), FRAMEWORK_API)
    File cj = new File(dir, 'classes.jar')
    if (!cj.exists()) new ZipOutputStream(new FileOutputStream(cj)).close()
    stamp.text = a.file.path
  }
  if (new File(dir, 'libs').list()?.length) log.warn("${a}: libs/*.jar inside the AAR are not on the class path")
  a.file = new File(dir, 'classes.jar')
  a.artifactHandler = jarHandler
  if (a.scope != 'test') {
    File r = new File(dir, 'res-aapt1')
    File assetsDir = new File(dir, 'assets')
    libs << [res: (r.list()?.length ? r : null), assets: (assetsDir.list()?.length ? assetsDir : null),
             pkg: manifestPackage(new File(dir, 'AndroidManifest.xml'))]
  }
}

// ---- 2. aapt ---------------------------------------------------------------------------------
if (!frameworkRes.exists()) throw new IllegalStateException("${frameworkRes} missing: apt-get install -y aapt android-framework-res")
File gen = new File(target, 'generated-sources/r')
File apk = new File(target, 'app.ap_')
List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
                    '-M', manifest.path, '-I', frameworkRes.path, '-J', gen.path, '-F', apk.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
if (stubsRes.isDirectory()) cmd += ['-S', stubsRes.path]
libs.each { if (it.res) cmd += ['-S', it.res.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
libs.each { if (it.assets) cmd += ['-A', it.assets.path] }
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]

// up to date? (same command, no input newer than the apk)
File cmdFile = new File(target, 'aapt.cmd')
def inputs = [manifest, appRes, stubsRes, appAssets].findAll { it.exists() } + libs.collect { [it.res, it.assets] }.flatten().findAll { it }
long newest = 0
inputs.each { File f ->
  newest = Math.max(newest, f.lastModified())
  if (f.isDirectory()) f.eachFileRecurse { newest = Math.max(newest, it.lastModified()) }
}
boolean upToDate = apk.exists() && gen.exists() && cmdFile.exists() && cmdFile.text == cmd.join('\n') && apk.lastModified() >= newest
if (!upToDate) {
  cmdFile.delete(); apk.delete(); gen.deleteDir(); gen.mkdirs()
  log.info("aapt: ${libs.count { it.res }} AAR res dirs")
  def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
  String out = p.inputStream.getText('UTF-8')
  if (p.waitFor() != 0) { log.error(out); throw new IllegalStateException('aapt failed (see above)') }
  if (out.trim()) log.debug(out)

  // ---- 3. R classes ----------------------------------------------------------------------------
  def rDir = { String pkg -> new File(gen, pkg.replace('.', '/')) }
  List<String> types = []
  ([appPackage] + extraPackages).each { pkg ->
    File rf = new File(rDir(pkg), 'R.java')
    String t = rf.getText('UTF-8').replace('public static final class ', 'public static class ')
    rf.setText(t, 'UTF-8')
    if (pkg == appPackage) types = (t =~ /public static class (\w+)/).collect { it[1] }
  }
  (libs*.pkg.findAll { it } as Set).minus([appPackage] + extraPackages).each { String pkg ->
    File d = rDir(pkg); d.mkdirs()
    new File(d, 'R.java').setText("package ${pkg};\n\npublic final class R {\n  private R() {}\n" +
      types.collect { "  public static final class ${it} extends ${appPackage}.R.${it} {}\n" }.join('') + "}\n", 'UTF-8')
  }
  cmdFile.text = cmd.join('\n')   // last: marks the outputs complete
}
project.addCompileSourceRoot(gen.path)

// ---- 4. Robolectric ------------------------------------------------------------------------
File tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""

// ---- 5. stubs ------------------------------------------------------------------------------
if (stubs.isDirectory()) project.addCompileSourceRoot(stubs.path)
