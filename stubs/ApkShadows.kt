// Stand-ins for device parts that Robolectric lacks when it reads an APK archive's signers,
// registered in src/test/resources/robolectric.properties.
package fr.velnolix.whozeboss.stubs

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

/** Reads the APK's signed sections through a FileChannel where the device maps them into memory. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw IOException("Fin de fichier")
        }
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }
            .invoke(digester, buffer)
    }
}

/** Gives the signers read from an archive, as a device does, when no test set them. */
@Implements(SigningInfo::class)
class ShadowSigningInfoFallback : ShadowSigningInfo() {
    @RealObject
    lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: real.signingDetails?.signatures
}

/** Makes the installed app signed by the key in target/host/app.crt, as the device knows it. */
fun installAppSigner(manager: PackageManager, packageName: String) {
    val signingInfo = SigningInfo()
    shadowOf(signingInfo).setSignatures(arrayOf(Signature(UpdateServer.HOST.resolve("app.crt").readBytes())))
    shadowOf(manager).getInternalMutablePackageInfo(packageName).signingInfo = signingInfo
}
