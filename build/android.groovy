// Runs in gmavenplus at `initialize` (after Maven resolved the project's own dependencies).
// 1. Every resolved artifact of type aar is a root; its transitive closure is resolved the way
//    Gradle does it (highest requested version wins, POM <type> ignored: the POM's <packaging>
//    decides aar/jar, hard ranges like [1.13.0] taken as their lower bound).
// 2. Each AAR is unpacked to target/android/aar/...; its classes.jar (+ libs/*.jar) replaces the
//    .aar as the artifact's file and is put on the compile/test class paths.
// 3. aapt (v1, Debian) links app res + all AAR res into target/android/resources.ap_ and
//    generates R.java for the app and for every library package (--extra-packages).
// 4. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
// 5. Links every source file of ${android.sources} that excluded-sources.txt does not name into
//    target/android/src and makes that the one compile source root (kotlinc and javac alike).
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper

long t0 = System.currentTimeMillis()
def P = project.properties
File out = new File(project.build.directory, 'android')
File aarDir = new File(out, 'aar')
def repoSystem = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def lowerBound = { String v -> v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() }
def key = { a -> "${a.groupId}:${a.artifactId}".toString() }

def managed = [:]
project.dependencyManagement?.dependencies?.each { managed[key(it)] = it.version }

Set<org.apache.maven.artifact.Artifact> all = new LinkedHashSet(project.artifacts)
def byKey = [:]; all.each { byKey[key(it)] = it }
def roots = all.findAll { it.type == 'aar' }

// ---- 1. Gradle-style closure ------------------------------------------------------------
def descCache = [:]
def floors = [:]   // 'g:a:v' of a POM -> its constraints
def depsOf = { String k, String v ->
    def ck = "$k:$v".toString()
    if (!descCache.containsKey(ck)) {
        def (g, a) = k.split(':')
        def res = repoSystem.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(
                new org.eclipse.aether.artifact.DefaultArtifact(g, a, 'pom', v), repos, null))
        if (g.startsWith('androidx.')) res.managedDependencies.each { m ->   // Gradle constraints, published as <dependencyManagement>
            floors[ck] = (floors[ck] ?: []) + [[k: "${m.artifact.groupId}:${m.artifact.artifactId}".toString(), v: lowerBound(m.artifact.version)]]
        }
        descCache[ck] = res.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.collect { d ->
            [k: "${d.artifact.groupId}:${d.artifact.artifactId}".toString(), v: lowerBound(d.artifact.version),
             x: d.exclusions.collect { "${it.groupId}:${it.artifactId}".toString() }]
        }
    }
    descCache[ck]
}
def skipped = (P['android.skip'] ?: '').split(',')*.trim().findAll { it } as Set   // not served, not needed
def bare = (P['android.noTransitive'] ?: '').split(',')*.trim().findAll { it } as Set   // taken without their POM's dependencies
def excluded = { Collection ex, String k ->
    if (k in skipped) return true
    def (g, a) = k.split(':')
    ex.any { e -> def (eg, ea) = e.split(':'); (eg == '*' || eg == g) && (ea == '*' || ea == a) }
}
def rank = [test: 1, runtime: 2, provided: 3, compile: 4, system: 4]
def sel = [:]; byKey.each { k, a -> sel[k] = a.version }
Map scopeOf = [:]
boolean changed = true
int passes = 0
while (changed) {
    changed = false; passes++; scopeOf = [:]
    def queue = new ArrayDeque(roots.collect { [k: key(it), s: it.scope, x: []] })
    while (queue) {
        def n = queue.poll()
        if (scopeOf[n.k] && rank[scopeOf[n.k]] >= rank[n.s]) continue
        scopeOf[n.k] = n.s
        def v = managed[n.k] ?: sel[n.k]
        def ds = depsOf(n.k, v)
        floors["$n.k:$v".toString()]?.each { c -> if (!managed[c.k] && sel.containsKey(c.k) && newer(c.v, sel[c.k])) { sel[c.k] = c.v; changed = true } }
        if (n.k in bare) continue
        ds.each { d ->
            if (excluded(n.x, d.k) || d.v == 'unspecified' || d.v.isEmpty()) return
            def want = managed[d.k] ?: d.v
            if (newer(want, sel[d.k])) { sel[d.k] = want; changed = true }
            queue << [k: d.k, s: n.s, x: n.x + d.x]
        }
    }
}

def packagingOf = { String k, String v ->
    def (g, a) = k.split(':')
    def pom = new File(rs.localRepository.basedir, rs.localRepositoryManager.getPathForLocalArtifact(
            new org.eclipse.aether.artifact.DefaultArtifact(g, a, 'pom', v)))
    def p = pom.exists() ? new XmlSlurper().parse(pom).packaging.text() : ''
    p in ['aar', 'pom'] ? p : 'jar'
}
def resolveFile = { String k, String v, String ext ->
    def (g, a) = k.split(':')
    try {
        repoSystem.resolveArtifact(rs, new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
    } catch (Exception e) {
        throw new IllegalStateException("$k:$v ($ext) cannot be resolved (Maven Central holds only some androidx versions); " +
                "pin an available version of $k in <dependencyManagement>. Cause: $e.message", e)
    }
}
def jarHandler = new DefaultArtifactHandler('jar'); jarHandler.addedToClasspath = true; jarHandler.extension = 'jar'; jarHandler.language = 'java'
def aarHandler = new DefaultArtifactHandler('aar'); aarHandler.addedToClasspath = true; aarHandler.extension = 'aar'; aarHandler.language = 'java'
def noCpHandler = new DefaultArtifactHandler('aar'); noCpHandler.addedToClasspath = false; noCpHandler.extension = 'aar'

int added = 0, upgraded = 0
scopeOf.each { String k, String s ->
    String v = managed[k] ?: sel[k]
    def art = byKey[k]
    if (art != null) {
        if (art.version != v) {           // closure asks for a newer version than Maven picked
            def pk = packagingOf(k, v); if (pk == 'pom') return
            art.version = v; art.file = resolveFile(k, v, pk); upgraded++
        }
        if (rank[s] > rank[art.scope]) art.scope = s
        return
    }
    def pk = packagingOf(k, v)
    if (pk == 'pom') return
    def (g, a) = k.split(':')
    art = new DefaultArtifact(g, a, v, s, pk, null, pk == 'aar' ? aarHandler : jarHandler)
    art.file = resolveFile(k, v, pk)
    all << art; byKey[k] = art; added++
}

// ---- 2. unpack AARs ----------------------------------------------------------------------
// aapt v1 + Debian's framework-res (API 29) cannot take everything modern AARs ship, so res/ is
// copied with fixes: resource dirs qualified -vNN with NN > maxApi are dropped, <id name=".."/>
// becomes <item type="id" ../>, and references to android: attrs the framework lacks (lStar, ...)
// are removed.
int maxApi = (P['android.aaptMaxApi'] ?: '29') as int
File fwList = new File(out, 'framework-attrs.txt')
if (!fwList.exists()) {
    out.mkdirs()
    def pr = new ProcessBuilder(P['android.aapt'], 'dump', 'resources', P['android.framework']).redirectErrorStream(true).start()
    def names = new TreeSet()
    pr.inputStream.eachLine { l -> def m = l =~ /spec resource 0x0101\w+ android:attr\/(\w+): flags=0x40000000/; if (m.find()) names << m.group(1) }
    pr.waitFor(); fwList.text = names.join('\n')
}
Set fw = fwList.readLines() as Set
def fixXml = { String t ->
    t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    t = t.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { m, n -> n in fw ? m : '' }
    t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:\w+)"\s*\/>/, '<attr name="$1"/>')   // framework attrs take no format
    t = t.replaceAll(/="@id\//, '="@+id/')   // aapt v1 takes no forward @id reference
    t = t.replaceAll(/<dimen\s+name="([^"]+)">([\d.]+%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
    t = t.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*>.*?<\/item>/) { m, n -> n in fw ? m : '' }
    t = t.replaceAll(/(?s)<declare-styleable\b.*?<\/declare-styleable>/) { String block ->   // aapt v1: an attr twice in one styleable
        def seen = [] as Set
        block.replaceAll(/<attr\s+name="([^"]+)"\s*\/>/) { m, n -> seen.add(n) ? m : '' }
    }
    t.replaceAll(/\sandroid:(\w+)="[^"]*"/) { m, n -> n in fw ? m : '' }
}
// aapt v1 knows no <macro>: each @macro/x reference is replaced by the macro's value
def inlineMacros = { File res ->
    def macros = [:]
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        String t = f.getText('UTF-8')
        if (!t.contains('<macro')) return
        t.findAll(/<macro\s+name="([^"]+)"\s*>([^<]*)<\/macro>/) { m, n, v -> macros[n] = v.trim() }
        f.setText(t.replaceAll(/<macro\s+name="[^"]+"\s*>[^<]*<\/macro>/, ''), 'UTF-8')
    }
    if (!macros) return
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        String t = f.getText('UTF-8'), u = t
        while (u.contains('@macro/')) u = u.replaceAll(/@macro\/(\w+)/) { m, n -> macros[n] ?: m.replace('@macro/', '@null_macro/') }
        if (u != t) f.setText(u, 'UTF-8')
    }
}
def tooNew = { String resPath -> resPath.split('/')[1].split('-').any { q -> q ==~ /v\d+/ && (q.substring(1) as int) > maxApi } }
def libs = []   // [pkg, res]
def noResLibs = (P['android.noRes'] ?: '').split(',')*.trim().findAll { it } as Set   // classes only: their res needs libraries Central lacks
all.findAll { it.type == 'aar' && it.file?.name?.endsWith('.aar') }.each { art ->
    File dir = new File(aarDir, "${art.groupId}/${art.artifactId}-${art.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < art.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(art.file).withCloseable { z ->
            z.entries().findAll { !it.directory && (it.name == 'classes.jar' || it.name.startsWith('libs/') ||
                    it.name.startsWith('res/') || it.name == 'R.txt' || it.name == 'AndroidManifest.xml') }.each { e ->
                if (e.name.startsWith('res/') && tooNew(e.name)) return
                File f = new File(dir, e.name); f.parentFile.mkdirs()
                if (e.name.startsWith('res/') && e.name.endsWith('.xml')) f.setText(fixXml(z.getInputStream(e).getText('UTF-8')), 'UTF-8')
                else f.withOutputStream { o -> o << z.getInputStream(e) }
            }
        }
        if (new File(dir, 'res').isDirectory()) inlineMacros(new File(dir, 'res'))
        stamp.text = art.file.path
    }
    File classes = new File(dir, 'classes.jar')
    art.artifactHandler = classes.exists() ? aarHandler : noCpHandler   // KMP root AARs are empty
    if (classes.exists()) art.file = classes
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def extra = new DefaultArtifact(art.groupId, art.artifactId, art.version, art.scope, 'jar',
                j.name - '.jar', jarHandler)
        extra.file = j; all << extra
    }
    File rtxt = new File(dir, 'R.txt'); File man = new File(dir, 'AndroidManifest.xml')
    if (man.exists() && rtxt.exists() && rtxt.length() > 0) {
        String pkg = new XmlSlurper().parse(man).@package.text()
        File res = new File(dir, 'res')
        boolean noRes = "${art.groupId}:${art.artifactId}".toString() in noResLibs
        libs << [pkg: pkg, res: res.isDirectory() && !noRes ? res : null, scope: art.scope]
    }
}
project.resolvedArtifacts = all
new File(out, 'artifacts.txt').text = all.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.type}:${it.scope} ${it.artifactHandler.addedToClasspath ? it.file : '(not on class path)'}" }.sort().join('\n')

// The framework attrs newer than API 29 (android:lStar, ...) were taken out of the libraries'
// styleables for aapt; the libraries' code still reads them (R.styleable.X_android_lStar), and the
// SDK-35 runtime has them. Put each back into the generated arrays with its real id (from the
// AARs' R.txt), keeping the arrays sorted and the index fields in step.
def restoreNewFrameworkAttrs = { File genDir, File aars ->
    def wanted = [:]   // styleable -> [entry name: framework attr id]
    aars.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.name != 'R.txt') return
        f.eachLine { l ->
            def m = l =~ /^int styleable (\w+)_(android_\w+) (\d+)$/
            if (!m) return
            def arr = f.readLines().find { it.startsWith("int[] styleable ${m[0][1]} ") }
            if (!arr) return
            def ids = (arr =~ /0x[0-9a-fA-F]+/).collect { Long.decode(it) }
            long id = ids[m[0][3] as int]
            if (id > 0 && id < 0x02000000L) (wanted[m[0][1]] = wanted[m[0][1]] ?: [:])[m[0][2]] = id
        }
    }
    genDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.name != 'R.java') return
        String t = f.text
        boolean touched = false
        wanted.each { String sty, Map entries ->
            def arrM = t =~ /(?s)public static final int\[\] ${sty} = \{(.*?)\};/
            if (!arrM) return
            List<Long> ids = (arrM[0][1] =~ /0x[0-9a-fA-F]+/).collect { Long.decode(it) }
            def fields = [:]
            (t =~ /public static final int ${sty}_(\w+)\s*=\s*(\d+);/).each { whole, n, i -> fields[n] = ids[i as int] }
            def missing = entries.findAll { n, id -> !fields.containsKey(n) && !(id in ids) }
            if (!missing) return
            missing.each { n, id -> fields[n] = id; ids << id }
            ids = ids.sort()
            t = t.replace(arrM[0][0], "public static final int[] ${sty} = {\n            " + ids.collect { String.format('0x%08x', it) }.join(', ') + "\n        };")
            fields.each { n, id ->
                def decl = ~/public static final int ${sty}_${n}\s*=\s*\d+;/
                String line = "public static final int ${sty}_${n} = ${ids.indexOf(id)};"
                t = (t =~ decl) ? t.replaceFirst(decl, line) : t.replace("public static final int[] ${sty} = {", "${line}\n        public static final int[] ${sty} = {")
            }
            touched = true
        }
        if (touched) f.text = t
    }
}

// ---- 3. aapt ------------------------------------------------------------------------------
File gen = new File(out, 'gen'); File apk = new File(out, 'resources.ap_')
File manifest = new File(P['android.manifest'])
File appRes = new File(P['android.res'])
def extraPkgs = libs*.pkg.unique().findAll { it != P['android.package'] }
extraPkgs += (P['android.stubPackages'] ?: '').split(',').findAll { it }
def cmd = [P['android.aapt'], 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--custom-package', P['android.rPackage'],
           '-M', manifest.path, '-I', P['android.framework'], '-J', gen.path, '-F', apk.path,
           '--min-sdk-version', P['android.minSdk'], '--target-sdk-version', P['android.targetSdk']]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
File stubRes = new File(P['android.stubRes'])
if (stubRes.isDirectory()) cmd += ['-S', stubRes.path]
libs.findAll { it.res }.each { cmd += ['-S', it.res.path] }
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
def inputs = [manifest] + [appRes, stubRes].findAll { it.isDirectory() }.collectMany { d -> d.listFiles().toList() + d.listFiles()*.listFiles().flatten() }
String fp = cmd.join(' ') + inputs.collect { "${it.path}@${it.lastModified()}" }.join(',')
File fpFile = new File(out, 'aapt.fingerprint')
if (!(apk.exists() && fpFile.exists() && fpFile.text == fp)) {
    gen.deleteDir(); gen.mkdirs()
    def proc = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
    String text = proc.inputStream.text
    if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + text + "\ncommand: " + cmd.join(' '))
    restoreNewFrameworkAttrs(gen, aarDir)
    fpFile.text = fp
    log.info("aapt: linked ${libs.count { it.res }} library res dirs, R for ${extraPkgs.size() + 1} packages")
}
project.addCompileSourceRoot(gen.path)

// ---- 4. Robolectric build-system properties -----------------------------------------------
File tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=${P['android.rPackage']}\n"
log.info("android.groovy: ${roots.size()} aar roots, +${added} artifacts, ${upgraded} upgraded, ${passes} passes, " +
        "${all.count { it.type == 'aar' }} aars, ${System.currentTimeMillis() - t0} ms")

// ---- 5. sources less the exclusion list ------------------------------------------------------
// kotlinc sees target/classes: a class left there from before a file was excluded would hide the
// missing class from its callers, so every build starts with empty output folders
[project.build.outputDirectory, project.build.testOutputDirectory + '/com/pelvivio'].each { new File(it).deleteDir() }
File base = project.basedir
def excludes = new File(P['android.excludes']).readLines()*.trim().findAll { it && !it.startsWith('#') }
        .collect { it.split(/\s+#/)[0].trim() }
File srcOut = new File(out, 'src'); srcOut.deleteDir(); srcOut.mkdirs()
int linked = 0, left = 0
P['android.sources'].split(',').each { root ->
    File rootDir = new File(base, root)
    if (!rootDir.isDirectory()) return
    rootDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
        String rel = base.toPath().relativize(f.toPath()).toString()
        if (excludes.any { e -> rel == e || (e.endsWith('/') && rel.startsWith(e)) }) { left++; return }
        File link = new File(srcOut, rootDir.toPath().relativize(f.toPath()).toString())
        link.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
        linked++
    }
}
project.compileSourceRoots.clear()
project.addCompileSourceRoot(srcOut.path)
project.addCompileSourceRoot(gen.path)
// the server stand-in is started by the tests and the start command, not by the app
File serverStub = new File(base, 'stubs/server')
if (serverStub.isDirectory()) project.addTestCompileSourceRoot(serverStub.path)
log.info("android.groovy: ${linked} source files in the build, ${left} excluded")
